// Stand-in for Turing's struct reader (com.tencent.turingcam.ByteReader), not in this tree: reads the tagged format
// BinaryWriter writes.
package com.tencent.turingcam;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ByteReader {
    private final ByteBuffer buffer;
    private int type;
    private int tag;

    public ByteReader(byte[] bytes) {
        this.buffer = ByteBuffer.wrap(bytes);
    }

    private void readHead() {
        int b = buffer.get() & 0xff;
        type = b & 0x0f;
        tag = b >> 4;
        if (tag == 15) {
            tag = buffer.get() & 0xff;
        }
    }

    /**
     * Moves to the field with this tag; false (position kept) when the struct ends or a later tag comes first.
     */
    private boolean skipToTag(int want, boolean required) {
        while (buffer.hasRemaining()) {
            int start = buffer.position();
            readHead();
            if (type == 11 || tag > want) {
                buffer.position(start);
                break;
            }
            if (tag == want) {
                return true;
            }
            skipField(type);
        }
        if (required) {
            throw new IllegalStateException("required field missing: " + want);
        }
        return false;
    }

    private void skipField(int fieldType) {
        switch (fieldType) {
            case 0: buffer.position(buffer.position() + 1); break;
            case 1: buffer.position(buffer.position() + 2); break;
            case 2:
            case 4: buffer.position(buffer.position() + 4); break;
            case 3:
            case 5: buffer.position(buffer.position() + 8); break;
            case 6:
            case 7:
                int length = fieldType == 6 ? buffer.get() & 0xff : buffer.getInt();
                buffer.position(buffer.position() + length);
                break;
            case 8:
            case 9:
                int count = readInt(0, 0, true) * (fieldType == 8 ? 2 : 1);
                for (int i = 0; i < count; i++) {
                    readHead();
                    skipField(type);
                }
                break;
            case 10:
                do {
                    readHead();
                    skipField(type);
                } while (type != 11);
                break;
            case 13:
                readHead();
                buffer.position(buffer.position() + readInt(0, 0, true));
                break;
            default:
                break;
        }
    }

    private long readNumber(long value, int want, boolean required) {
        if (!skipToTag(want, required)) {
            return value;
        }
        switch (type) {
            case 12: return 0;
            case 0: return buffer.get();
            case 1: return buffer.getShort();
            case 2: return buffer.getInt();
            case 3: return buffer.getLong();
            default: throw new IllegalStateException("type mismatch at tag " + want);
        }
    }

    public int readInt(int value, int tag, boolean required) {
        return (int) readNumber(value, tag, required);
    }

    public long readLong(long value, int tag, boolean required) {
        return readNumber(value, tag, required);
    }

    public boolean readBoolean(boolean value, int tag, boolean required) {
        return readNumber(value ? 1 : 0, tag, required) != 0;
    }

    public String readString(int tag, boolean required) {
        if (!skipToTag(tag, required)) {
            return null;
        }
        byte[] bytes = new byte[type == 6 ? buffer.get() & 0xff : buffer.getInt()];
        buffer.get(bytes);
        try {
            return new String(bytes, "GBK");
        } catch (UnsupportedEncodingException e) {
            return new String(bytes);
        }
    }

    public byte[] readBytes(int tag, boolean required) {
        if (!skipToTag(tag, required)) {
            return null;
        }
        readHead();
        byte[] bytes = new byte[readInt(0, 0, true)];
        buffer.get(bytes);
        return bytes;
    }

    public BinaryStruct readStruct(BinaryStruct proto, int tag, boolean required) {
        if (!skipToTag(tag, required)) {
            return null;
        }
        BinaryStruct struct;
        try {
            struct = proto.getClass().newInstance();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        struct.readFrom(this);
        skipField(10);
        return struct;
    }

    /**
     * Reads a value shaped like proto: a map or list (shaped by its first entry), struct, String, byte[] or number.
     */
    public Object readObject(Object proto, int tag, boolean required) {
        if (proto instanceof BinaryStruct) {
            return readStruct((BinaryStruct) proto, tag, required);
        } else if (proto instanceof String) {
            return readString(tag, required);
        } else if (proto instanceof byte[]) {
            return readBytes(tag, required);
        } else if (proto instanceof Boolean) {
            return readBoolean(false, tag, required);
        } else if (proto instanceof Integer) {
            return readInt(0, tag, required);
        } else if (proto instanceof Long) {
            return readLong(0, tag, required);
        }
        if (!skipToTag(tag, required)) {
            return null;
        }
        int count = readInt(0, 0, true);
        if (proto instanceof Map) {
            Map.Entry<?, ?> entry = ((Map<?, ?>) proto).entrySet().iterator().next();
            Map<Object, Object> map = new HashMap<Object, Object>();
            for (int i = 0; i < count; i++) {
                map.put(readObject(entry.getKey(), 0, true), readObject(entry.getValue(), 1, true));
            }
            return map;
        } else if (proto instanceof List) {
            Object element = ((List<?>) proto).get(0);
            List<Object> list = new ArrayList<Object>();
            for (int i = 0; i < count; i++) {
                list.add(readObject(element, 0, true));
            }
            return list;
        }
        throw new IllegalStateException("unsupported type " + proto.getClass());
    }
}
