/*
 * Decompresses zlib-format bytes with a default Inflater. It reads output in 4096-byte chunks into
 * a stream whose starting size is the input length, then returns every byte produced.
 */
package com.ishumei.mirror.util;

import java.io.ByteArrayOutputStream;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

public final class InflateUtils {
    public static byte[] inflate(byte[] data) throws DataFormatException {
        byte[] chunk = new byte[4096];
        ByteArrayOutputStream output = new ByteArrayOutputStream(data.length);
        Inflater inflater = new Inflater();
        try {
        inflater.setInput(data, 0, data.length);

        while(!inflater.finished()) {
            int inflated = inflater.inflate(chunk);
            // Stops when a call yields no bytes, as with truncated input, and returns what was
            // inflated so far instead of looping forever; end() then frees the native inflater.
            if (inflated <= 0) {
                break;
            }

            output.write(chunk, 0, inflated);
        }

        } finally {
            inflater.end();
        }
        return output.toByteArray();
    }
}
