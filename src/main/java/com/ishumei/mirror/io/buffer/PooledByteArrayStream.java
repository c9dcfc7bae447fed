/*
 * Collects written bytes like a ByteArrayOutputStream, but takes its backing arrays from a
 * ByteArrayPool and hands them back to it. The constructor requests the first array. Each write
 * grows the array through the pool first, so the inherited write finds room. Close or finalization
 * returns the current array. After close the buffer is null, so any later write fails with a
 * NullPointerException in ensureCapacity.
 */
package com.ishumei.mirror.io.buffer;

import java.io.ByteArrayOutputStream;

public final class PooledByteArrayStream extends ByteArrayOutputStream {
    private static final int MIN_CAPACITY = 256;
    private final ByteArrayPool pool;

    private PooledByteArrayStream(ByteArrayPool pool) {
        this(pool, 256);
    }

    public PooledByteArrayStream(ByteArrayPool pool, int size) {
        this.pool = pool;
        // Requests at least 256 bytes: a size of 10 asks for 256, while a size of 1000 asks for
        // 1000.
        this.buf = pool.obtain(Math.max(size, 256));
    }

    // Grows the buffer from the pool to twice the needed size and hands the old one back.
    private void ensureCapacity(int extra) {
        int count = this.count;
        if (count + extra > this.buf.length) {
            // Shift binds looser than addition, so with count 500 and 20 more bytes against a
            // 512-byte buffer this requests 1040 bytes.
            byte[] grown = this.pool.obtain(count + extra << 1);
            System.arraycopy(this.buf, 0, grown, 0, this.count);
            this.pool.recycle(this.buf);
            this.buf = grown;
        }
    }

    @Override
    public final void close() {
        // ByteArrayOutputStream.close declares IOException; the catch rethrows whatever is raised
        // unchecked, so this close needs no throws clause.
        try {
            this.pool.recycle(this.buf);
            this.buf = null;
            super.close();
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    @Override
    public final void finalize() {
        this.pool.recycle(this.buf);
    }

    @Override
    public final synchronized void write(byte[] data, int offset, int length) {
        this.ensureCapacity(length);
        super.write(data, offset, length);
    }

    @Override
    public final synchronized void write(int value) {
        this.ensureCapacity(1);
        super.write(value);
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
