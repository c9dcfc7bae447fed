/*
 * Serializes values into a tagged binary stream in which each field starts with a head that packs
 * a tag and a 4-bit type code, followed by the value. Integers shrink to the narrowest width that
 * holds them: zero takes type 12 with no payload, then byte 0, short 1, int 2 and long 3. Strings
 * are 6 or 7, map 8, list 9, struct start 10 and end 11, and byte array 13. Every write reserves
 * room through ensureCapacity before putting bytes. writeObject dispatches on runtime type and
 * recurses through maps, lists, arrays and BinaryStruct.writeTo. toBytes returns the bytes written
 * so far.
 */
package com.tencent.turingcam;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class BinaryWriter {
    /**
     * The buffer's position counts the bytes written; ensureCapacity may replace the buffer with a
     * new one.
     */
    private ByteBuffer buffer;

    public BinaryWriter(int sizeHint) {
        this.buffer = ByteBuffer.allocate(sizeHint);
    }

    public byte[] toBytes() {
        byte[] b = new byte[this.buffer.position()];
        System.arraycopy(this.buffer.array(), 0, b, 0, this.buffer.position());
        return b;
    }

    /**
     * When fewer than needCapacity bytes remain, the buffer grows to (capacity + need) * 2 and
     * only the written prefix is copied. Example: capacity 16 with 4 bytes left and need 20
     * becomes 72.
     */
    public void ensureCapacity(int needCapacity) {
        if (this.buffer.remaining() < needCapacity) {
            ByteBuffer newByteBuffer = ByteBuffer.allocate((this.buffer.capacity() + needCapacity) * 2);
            newByteBuffer.put(this.buffer.array(), 0, this.buffer.position());
            this.buffer = newByteBuffer;
        }
    }

    /**
     * Tags 0–14 share one byte, with the tag in the high nibble and the type in the low nibble, so
     * tag 3 with type 2 gives 0x32. Tags 15–255 write 0xF in the high nibble, then a separate tag
     * byte. Tags of 256 and up throw EncodeException.
     */
    public void writeHead(byte type, int tag) {
        if (tag < 15) {
            this.buffer.put((byte) (tag << 4 | type));
        } else if (tag < 256) {
            this.buffer.put((byte) (type | 0xf0));
            this.buffer.put((byte) tag);
        } else {
            throw new EncodeException("tag is too large: " + tag);
        }
    }

    public void writeByte(byte b, int tag) {
        ensureCapacity(3);
        // A zero byte is written as a bare type-12 head, so it costs one byte for small tags.
        if (b == (byte) 0) {
            writeHead((byte) 12, tag);
        } else {
            writeHead((byte) 0, tag);
            this.buffer.put(b);
        }
    }

    public void writeShort(short n, int tag) {
        ensureCapacity(4);
        // Values in byte range fall back to writeByte; for example, 100 becomes type 0 with one
        // payload byte, and 0 becomes type 12.
        if (n < Byte.MIN_VALUE || n > Byte.MAX_VALUE) {
            writeHead((byte) 1, tag);
            this.buffer.putShort(n);
            return;
        }
        writeByte((byte) n, tag);
    }

    public void writeInt(int n, int tag) {
        ensureCapacity(6);
        // In-range values delegate down the chain, so writeLong(5, t) ends in writeByte and emits
        // two bytes for small tags.
        if (n < Short.MIN_VALUE || n > Short.MAX_VALUE) {
            writeHead((byte) 2, tag);
            this.buffer.putInt(n);
            return;
        }
        writeShort((short) n, tag);
    }

    public void writeLong(long n, int tag) {
        ensureCapacity(10);
        if (n < -2147483648L || n > 2147483647L) {
            writeHead((byte) 3, tag);
            this.buffer.putLong(n);
            return;
        }
        writeInt((int) n, tag);
    }

    /**
     * Text is encoded as GBK, falling back to the platform default charset if GBK is unsupported.
     * The length counts encoded bytes, not characters: up to 255 uses type 6 with a one-byte
     * length, and longer uses type 7 with a four-byte length. A null string throws.
     */
    public void writeString(String str, int tag) {
        byte[] bs;
        try {
            bs = str.getBytes("GBK");
        } catch (UnsupportedEncodingException e) {
            bs = str.getBytes();
        }
        ensureCapacity(bs.length + 10);
        if (bs.length > 255) {
            writeHead((byte) 7, tag);
            this.buffer.putInt(bs.length);
            this.buffer.put(bs);
            return;
        }
        writeHead((byte) 6, tag);
        this.buffer.put((byte) bs.length);
        this.buffer.put(bs);
    }

    /**
     * Writes the entry count as an int with tag 0, then each key with tag 0 and each value with
     * tag 1. A null map is written as count 0.
     */
    public <K, V> void writeMap(java.util.Map<K, V> map, int tag) {
        ensureCapacity(8);
        writeHead((byte) 8, tag);
        int i = map == null ? 0 : map.size();
        writeInt(i, 0);
        if (map != null) {
            for (Map.Entry<K, V> entry : map.entrySet()) {
                writeObject(entry.getKey(), 0);
                writeObject(entry.getValue(), 1);
            }
        }
    }

    /**
     * After the type-13 head comes a type-0 head with tag 0, then the length as an int with tag 0,
     * then the raw bytes.
     */
    public void writeBytes(byte[] bytes, int tag) {
        ensureCapacity(bytes.length + 8);
        writeHead((byte) 13, tag);
        writeHead((byte) 0, 0);
        writeInt(bytes.length, 0);
        this.buffer.put(bytes);
    }

    /**
     * The count is written with tag 0 and every element also uses tag 0; a null collection is
     * written as an empty list.
     */
    public <T> void writeList(Collection<T> collection, int tag) {
        ensureCapacity(8);
        writeHead((byte) 9, tag);
        int i = collection == null ? 0 : collection.size();
        writeInt(i, 0);
        if (collection != null) {
            for (Object o : collection) {
                writeObject(o, 0);
            }
        }
    }

    /**
     * The struct's fields are framed by a type-10 head and a type-11 end marker with tag 0, so
     * nested structs can be delimited without a length.
     */
    public void writeStruct(BinaryStruct struct, int tag) {
        ensureCapacity(2);
        writeHead((byte) 10, tag);
        struct.writeTo(this);
        ensureCapacity(2);
        writeHead((byte) 11, 0);
    }

    /**
     * Booleans become bytes 1 or 0. byte[] is tested before the generic array case so that it
     * stays compact as type 13, while other primitive and object arrays become type-9 lists
     * element by element. A non-List Collection is also written as a list. An unsupported type
     * throws EncodeException, and a null object throws when its class is read.
     */
    public void writeObject(Object obj, int tag) {
        int i;
        if (obj instanceof Byte) {
            writeByte(((Byte) obj).byteValue(), tag);
        } else if (obj instanceof Boolean) {
            writeByte((byte) (((Boolean) obj).booleanValue() ? 1 : 0), tag);
        } else if (obj instanceof Short) {
            writeShort(((Short) obj).shortValue(), tag);
        } else if (obj instanceof Integer) {
            writeInt(((Integer) obj).intValue(), tag);
        } else if (obj instanceof Long) {
            writeLong(((Long) obj).longValue(), tag);
        } else if (obj instanceof Float) {
            Float f = (Float) obj;
            ensureCapacity(6);
            writeHead((byte) 4, tag);
            this.buffer.putFloat(f.floatValue());
        } else if (obj instanceof Double) {
            Double d = (Double) obj;
            ensureCapacity(10);
            writeHead((byte) 5, tag);
            this.buffer.putDouble(d.doubleValue());
        } else if (obj instanceof String) {
            writeString((String) obj, tag);
        } else if (obj instanceof Map) {
            writeMap((Map) obj, tag);
        } else if (obj instanceof List) {
            writeList((Collection) obj, tag);
        } else if (obj instanceof BinaryStruct) {
            writeStruct((BinaryStruct) obj, tag);
        } else if (obj instanceof byte[]) {
            writeBytes((byte[]) obj, tag);
        } else {
            int length;
            double value;
            if (obj instanceof boolean[]) {
                boolean[] bs = (boolean[]) obj;
                ensureCapacity(8);
                writeHead((byte) 9, tag);
                writeInt(bs.length, 0);
                length = bs.length;
                for (i = 0; i < length; i++) {
                    writeByte((byte) (bs[i] ? 1 : 0), 0);
                }
            } else if (obj instanceof short[]) {
                short[] va = (short[]) obj;
                ensureCapacity(8);
                writeHead((byte) 9, tag);
                writeInt(va.length, 0);
                length = va.length;
                for (i = 0; i < length; i++) {
                    writeShort(va[i], 0);
                }
            } else if (obj instanceof int[]) {
                int[] ina = (int[]) obj;
                ensureCapacity(8);
                writeHead((byte) 9, tag);
                writeInt(ina.length, 0);
                length = ina.length;
                for (i = 0; i < length; i++) {
                    writeInt(ina[i], 0);
                }
            } else if (obj instanceof long[]) {
                long[] ln = (long[]) obj;
                ensureCapacity(8);
                writeHead((byte) 9, tag);
                writeInt(ln.length, 0);
                length = ln.length;
                for (i = 0; i < length; i++) {
                    writeLong(ln[i], 0);
                }
            } else if (obj instanceof float[]) {
                float[] fa = (float[]) obj;
                ensureCapacity(8);
                writeHead((byte) 9, tag);
                writeInt(fa.length, 0);
                length = fa.length;
                for (i = 0; i < length; i++) {
                    // Widening the float to double and casting back leaves the value unchanged.
                    value = (double) fa[i];
                    ensureCapacity(6);
                    writeHead((byte) 4, 0);
                    this.buffer.putFloat((float) value);
                }
            } else if (obj instanceof double[]) {
                double[] da = (double[]) obj;
                ensureCapacity(8);
                writeHead((byte) 9, tag);
                writeInt(da.length, 0);
                length = da.length;
                for (i = 0; i < length; i++) {
                    value = da[i];
                    ensureCapacity(10);
                    writeHead((byte) 5, 0);
                    this.buffer.putDouble(value);
                }
            } else if (obj.getClass().isArray()) {
                Object[] objs = (Object[]) obj;
                ensureCapacity(8);
                writeHead((byte) 9, tag);
                writeInt(objs.length, 0);
                length = objs.length;
                for (i = 0; i < length; i++) {
                    writeObject(objs[i], 0);
                }
            } else if (obj instanceof Collection) {
                writeList((Collection) obj, tag);
            } else {
                throw new EncodeException("write object error: unsupport type. " + obj.getClass());
            }
        }
    }
}
