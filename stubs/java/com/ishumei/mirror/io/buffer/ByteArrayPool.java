// Stand-in for the Shumei SDK's byte-array pool (not in the tree): recycled arrays are handed
// out again when big enough.
package com.ishumei.mirror.io.buffer;

import java.util.ArrayList;
import java.util.List;

public final class ByteArrayPool {
    private final List<byte[]> free = new ArrayList<>();

    public synchronized byte[] obtain(int size) {
        for (int i = 0; i < free.size(); i++) {
            if (free.get(i).length >= size) {
                return free.remove(i);
            }
        }
        return new byte[size];
    }

    public synchronized void recycle(byte[] buffer) {
        if (buffer != null) {
            free.add(buffer);
        }
    }
}
