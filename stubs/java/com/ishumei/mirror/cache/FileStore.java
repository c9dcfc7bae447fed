// Stand-in for the Shumei SDK's file store (not in the tree): the value is a file in the storage
// root directory.
package com.ishumei.mirror.cache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

final class FileStore extends SynchronizedStore {
    private final File file;

    FileStore(String root) {
        file = new File(root, "smid");
    }

    @Override
    protected String readValue() {
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            byte[] data = new byte[(int) in.length()];
            in.readFully(data);
            return new String(data, "UTF-8");
        } catch (IOException e) {
            return "";
        }
    }

    @Override
    protected void writeValue(String value) {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(value.getBytes("UTF-8"));
        } catch (IOException ignored) {
        }
    }
}
