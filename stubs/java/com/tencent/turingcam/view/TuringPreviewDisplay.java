// Stand-in for Turing's preview container (com.tencent.turingcam.view.TuringPreviewDisplay), not in this tree; the
// views that implement it are ViewGroups.
package com.tencent.turingcam.view;

public interface TuringPreviewDisplay {
}
