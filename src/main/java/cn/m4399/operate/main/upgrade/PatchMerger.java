/*
 * Rebuilds an apk in memory from the old file and a bsdiff patch: both files are read whole, the
 * header is checked, three bzip2 streams are opened over slices of the patch, and each control
 * triple adds diff bytes onto old bytes and then copies extra bytes until the header's size is
 * filled. The whole output is written to newPath at the end.
 */
package cn.m4399.operate.main.upgrade;

import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Merges a bsdiff-4 patch into the installed apk (bspatch): a 32-byte header ("BSDIFF40", then the
 * control and diff block lengths and the new size), then the bzip2 control, diff and extra blocks.
 */
class PatchMerger {

    static void merge(String oldPath, String patchPath, String newPath) throws IOException {
        byte[] old = read(oldPath);
        byte[] patch = read(patchPath);
        if (patch.length < 32 || !new String(patch, 0, 8, "US-ASCII").equals("BSDIFF40")) {
            throw new IOException("Corrupt patch");
        }
        long ctrlLen = offtin(patch, 8);
        long diffLen = offtin(patch, 16);
        long newSize = offtin(patch, 24);
        // Negative lengths, sizes too big for an int array, and blocks running past the patch end
        // are refused before block() slices the array.
        if (ctrlLen < 0 || diffLen < 0 || newSize < 0 || newSize > Integer.MAX_VALUE
                || 32 + ctrlLen + diffLen > patch.length) {
            throw new IOException("Corrupt patch");
        }
        DataInputStream ctrl = block(patch, 32, ctrlLen);
        DataInputStream diff = block(patch, 32 + ctrlLen, diffLen);
        // The extra block is everything that follows the diff block.
        DataInputStream extra = block(patch, 32 + ctrlLen + diffLen, patch.length - 32 - ctrlLen - diffLen);

        byte[] out = new byte[(int) newSize];
        byte[] number = new byte[8];
        long oldPos = 0;
        int newPos = 0;
        while (newPos < newSize) {
            // Control triple: bytes to add to old, bytes to copy from extra, seek in old.
            long[] c = new long[3];
            for (int i = 0; i < 3; i++) {
                ctrl.readFully(number);
                c[i] = offtin(number, 0);
            }
            // Refusing such a triple keeps readFully from writing past the end of out.
            if (c[0] < 0 || c[1] < 0 || newPos + c[0] + c[1] > newSize) {
                throw new IOException("Corrupt patch");
            }
            diff.readFully(out, newPos, (int) c[0]);
            // Byte addition wraps mod 256, e.g. diff 0x05 plus old 0xFE stores 0x03; old positions
            // outside the file, reachable through negative or large seeks, add nothing.
            for (int i = 0; i < c[0]; i++) {
                if (oldPos + i >= 0 && oldPos + i < old.length) {
                    out[newPos + i] += old[(int) (oldPos + i)];
                }
            }
            newPos += c[0];
            oldPos += c[0];
            extra.readFully(out, newPos, (int) c[1]);
            newPos += c[1];
            // The seek c[2] may be negative and moves oldPos only after the extra bytes are
            // copied.
            oldPos += c[2];
        }

        OutputStream file = new FileOutputStream(newPath);
        try {
            file.write(out);
        } finally {
            file.close();
        }
    }

    /** bsdiff's 8-byte number: little-endian magnitude, sign in the top bit of the last byte. */
    private static long offtin(byte[] b, int at) {
        // E.g. 05 00 00 00 00 00 00 80 reads 5 from the masked bytes, and then the top bit negates
        // it to -5.
        long y = b[at + 7] & 0x7F;
        for (int i = 6; i >= 0; i--) {
            y = (y << 8) | (b[at + i] & 0xFF);
        }
        return (b[at + 7] & 0x80) != 0 ? -y : y;
    }

    private static DataInputStream block(byte[] patch, long from, long length) throws IOException {
        return new DataInputStream(new BZip2CompressorInputStream(
                new ByteArrayInputStream(patch, (int) from, (int) length)));
    }

    private static byte[] read(String path) throws IOException {
        File file = new File(path);
        byte[] bytes = new byte[(int) file.length()];
        DataInputStream in = new DataInputStream(new FileInputStream(file));
        try {
            in.readFully(bytes);
        } finally {
            in.close();
        }
        return bytes;
    }
}
