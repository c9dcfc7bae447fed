/*
 * Provides a persistent device id, kept both in files on external storage and in preferences.
 * getUdid caches the id in memory and otherwise reads it from the combined store. When neither
 * copy is valid, it generates a new id and saves it to both. The combined store prefers the
 * external copy, falls back to the preference copy, and rewrites whichever copy differs so that
 * both end up equal. Each id is a 48-character payload followed by a 14-character salted MD5
 * checksum, which isValid recomputes.
 */
package cn.m4399.operate.provider;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import cn.m4399.operate.AppContext;
import cn.m4399.operate.FileUtils;
import cn.m4399.operate.Logger2;
import cn.m4399.operate.Md5Util;
import cn.m4399.operate.Prefs;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

class UdidProvider {
    private final CombinedUdidStore store;
    private String cachedUdid;

    UdidProvider() {
        cachedUdid = "";
        store = new CombinedUdidStore();
    }

    /**
     * This is synchronized so that concurrent first calls cannot generate two different ids. Once
     * the cache holds a value, it is returned without touching storage.
     */
    @NonNull
    synchronized String getUdid() {
        if (TextUtils.isEmpty(cachedUdid)) {
            cachedUdid = store.get();
            if (TextUtils.isEmpty(cachedUdid)) {
                cachedUdid = UdidGenerator.generate();
                store.save(cachedUdid);
            }
        }

        return cachedUdid;
    }

    /**
     * get returns "" rather than null when no valid id is stored.
     */
    private interface UdidStore {
        void save(@NonNull String udid);

        @NonNull
        String get();

        void clear();
    }

    private static class CombinedUdidStore implements UdidStore {
        private final ExternalUdidStore externalStore;
        private final LocalUdidStore localStore;

        CombinedUdidStore() {
            externalStore = new ExternalUdidStore();
            localStore = new LocalUdidStore();
        }

        @Override
        public void save(@NonNull String udid) {
            // Both stores are cleared first, which deletes every external copy, before the new id
            // is written everywhere.
            clear();
            externalStore.save(udid);
            localStore.save(udid);
        }

        @NonNull
        @Override
        public String get() {
            String externalUdid = externalStore.get();
            String localUdid = localStore.get();

            String udid = "";
            // When both copies are valid but differ, the external one wins. For example, with A in
            // preferences and B on storage, both end up holding B.
            if (UdidGenerator.isValid(externalUdid)) {
                udid = externalUdid;
            } else if (UdidGenerator.isValid(localUdid)) {
                udid = localUdid;
            }

            // When neither copy is valid, udid is "", and any stored value that is not already ""
            // is overwritten with "". getUdid then generates a new id and saves it.
            if (!udid.equals(externalUdid)) {
                externalStore.save(udid);
            }
            if (!udid.equals(localUdid)) {
                localStore.save(udid);
            }

            return udid;
        }

        @Override
        public void clear() {
            externalStore.clear();
            localStore.clear();
        }
    }

    private static class ExternalUdidStore implements UdidStore {

        /**
         * Folders under the external storage root. Each one gets its own copy of the id, and a
         * backup copy sits at the root.
         */
        private static final String[] DIRS = {
                ".system_ext",
                ".system_process",
                Environment.DIRECTORY_DOWNLOADS,
                Environment.DIRECTORY_MUSIC,
                "Video",
                "Picture",
        };

        private static final String UDID_FILE_NAME = ".sys_idx0";
        private static final String UDID_BACKUP_NAME = ".cn.m4399.udid.txt";

        @Override
        public void save(@NonNull String udid) {
            // Every external operation requires WRITE_EXTERNAL_STORAGE. Without it, save and clear
            // do nothing and get returns "", so only the preference copy is used.
            if (canWrite()) {
                writeUdid(udid);
            }
        }

        @NonNull
        @Override
        public String get() {
            if (canWrite()) {
                return readUdid();
            }

            return "";
        }

        @Override
        public void clear() {
            if (canWrite()) {
                deleteUdid();
            }
        }

        private boolean canWrite() {
            return ContextCompat.checkSelfPermission(
                    AppContext.getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) == PackageManager.PERMISSION_GRANTED;
        }

        private File getExternalDir() {
            return Environment.getExternalStorageDirectory();
        }

        private void deleteUdid() {
            File external = getExternalDir();

            // Each location has its own try block, so one failed delete does not stop the others.
            for (String item : DIRS) {
                try {
                    File cacheDir = new File(external, item);
                    File idxFile0 = new File(cacheDir, UDID_FILE_NAME);
                    if (idxFile0.exists()) {
                        //noinspection ResultOfMethodCallIgnored
                        idxFile0.delete();
                    }
                } catch (Exception e) {
                    if (Logger2.isEnabled()) {
                        Logger2.errorMessage(e.getMessage());
                    }
                }
            }

            try {
                File idxFile = new File(external, UDID_BACKUP_NAME);
                if (idxFile.exists()) {
                    //noinspection ResultOfMethodCallIgnored
                    idxFile.delete();
                }
            } catch (Exception e) {
                if (Logger2.isEnabled()) {
                    Logger2.errorMessage(e.getMessage());
                }
            }
        }

        private void writeUdid(@NonNull String udid) {
            File external = getExternalDir();

            for (String item : DIRS) {
                try {
                    File cacheDir = new File(external, item);
                    // mkdir creates a single level only. Its parent is the storage root, and a
                    // failed write is logged before the loop continues.
                    if (!cacheDir.exists()) {
                        //noinspection ResultOfMethodCallIgnored
                        cacheDir.mkdir();
                    }
                    File idxFile0 = new File(cacheDir, UDID_FILE_NAME);
                    FileUtils.writeText(idxFile0, udid);
                } catch (Exception e) {
                    if (Logger2.isEnabled()) {
                        Logger2.errorMessage(e.getMessage());
                    }
                }
            }

            try {
                File idxFile = new File(external, UDID_BACKUP_NAME);
                FileUtils.writeText(idxFile, udid);
            } catch (Exception e) {
                if (Logger2.isEnabled()) {
                    Logger2.errorMessage(e.getMessage());
                }
            }
        }

        @NonNull
        private String readUdid() {
            File external = getExternalDir();

            // Locations are read in DIRS order and the first valid id wins. The root backup file
            // is checked last.
            for (String item : DIRS) {
                File cacheDir = new File(external, item);
                String udid = readValidUdid(new File(cacheDir, UDID_FILE_NAME));
                if (udid != null) {
                    return udid;
                }
            }

            String udid = readValidUdid(new File(external, UDID_BACKUP_NAME));
            return udid != null ? udid : "";
        }

        /** The file's id, or null when it is missing, unreadable or not a valid id. */
        private String readValidUdid(File idxFile) {
            try {
                if (idxFile.exists()) {
                    String udid = FileUtils.readText(idxFile);
                    if (UdidGenerator.isValid(udid)) {
                        return udid;
                    }
                }
            } catch (Exception e) {
                if (Logger2.isEnabled()) {
                    Logger2.errorMessage(e.getMessage());
                }
            }
            return null;
        }
    }

    /**
     * Stores the id under the "local_udid" preference. A stored value that fails validation reads
     * back as "".
     */
    private static class LocalUdidStore implements UdidStore {
        private static final String KEY = "local_udid";

        @Override
        public void save(@NonNull String udid) {
            Prefs.putString(KEY, udid);
        }

        @NonNull
        @Override
        public String get() {
            String udid = Prefs.getString(KEY, "");
            if (UdidGenerator.isValid(udid)) {
                return udid;
            }

            return "";
        }

        @Override
        public void clear() {
            Prefs.remove(KEY);
        }
    }

    private static class UdidGenerator {
        private static final String SALT = "UDID_SALT";
        /**
         * The payload is a 14-digit yyyyMMddHHmmss timestamp, a 32-character MD5 hex string and
         * "00", so 14 + 32 + 2 = 48. Adding the 14-character checksum gives TOTAL_LENGTH 62.
         */
        private static final int PAYLOAD_LENGTH = 48;
        private static final int CHECKSUM_LENGTH = 14;
        private static final int TOTAL_LENGTH = PAYLOAD_LENGTH + CHECKSUM_LENGTH;

        @NonNull
        private static String checksum(@NonNull String payload) {
            return Md5Util.stringMd5(SALT + payload).substring(0, CHECKSUM_LENGTH);
        }

        @NonNull
        public static String generate() {
            // A new SimpleDateFormat is created on each call, using the default locale and time
            // zone. The random UUID goes through MD5 to give the 32 middle characters.
            String payload = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date())
                    + Md5Util.stringMd5(UUID.randomUUID().toString())
                    + "00";

            return payload + checksum(payload);
        }

        /**
         * Null or wrong-length input is rejected before any hashing. Otherwise the checksum is
         * recomputed over the first 48 characters and compared with the last 14, so an edited
         * payload fails unless its checksum is recomputed as well.
         */
        public static boolean isValid(@Nullable String udid) {
            if (udid == null || udid.length() != TOTAL_LENGTH) {
                return false;
            }

            String payload = udid.substring(0, PAYLOAD_LENGTH);
            String check = udid.substring(PAYLOAD_LENGTH);

            return check.equals(checksum(payload));
        }
    }
}
