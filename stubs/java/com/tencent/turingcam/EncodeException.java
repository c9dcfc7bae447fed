// Stand-in for Turing's encode error (com.tencent.turingcam.EncodeException), not in this tree.
package com.tencent.turingcam;

public class EncodeException extends RuntimeException {
    public EncodeException(String message) {
        super(message);
    }
}
