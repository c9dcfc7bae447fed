/*
 * Static helpers that read files into byte arrays, delete file trees, hash signing certificates of
 * an installed package or an APK file with CommonUtil.hashHex, wrap a packet from
 * SdkConfig.packetFactory as a config result, and read battery level and HTTP proxy settings.
 * Several methods catch failures and return a fallback (an empty array, null, an empty string, an
 * empty list or -1) instead of throwing. readFileFully rethrows, and getApkCertHashes can throw
 * IOException when the jar cannot be opened. The methods keep no shared state between calls.
 */
package com.tencent.turingcam;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Proxy;
import android.os.Build;
import android.text.TextUtils;

import com.tencent.turingfd.sdk.mfa.CommonUtil;
import com.tencent.turingfd.sdk.mfa.ConfigResult;
import com.tencent.turingfd.sdk.mfa.Packet;
import com.tencent.turingfd.sdk.mfa.PacketConfigResult;
import com.tencent.turingfd.sdk.mfa.PacketData;
import com.tencent.turingfd.sdk.mfa.SdkConfig;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public class AppUtil {
    public static int ready = 0;

    public static boolean isLollipopOrLater() {
        return Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP;
    }

    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Throwable e2) {
            }
        }
    }

    /**
     * Reads the whole file in one readFully call into an array sized from the file length. Any
     * failure (a missing file, a read error or an oversized file) ends in an empty array, never an
     * exception.
     */
    public static byte[] readFileBytes(String str) {
        File file = new File(str);
        RandomAccessFile randomAccessFile = null;
        try {
            RandomAccessFile randomAccessFile2 = new RandomAccessFile(file, "r");
            try {
                long length = randomAccessFile2.length();
                // Casting the length to int and back detects files over Integer.MAX_VALUE bytes. A
                // length of 3,000,000,000 becomes a negative int, the comparison fails, and the
                // throw lands in the catch below, which yields the empty array.
                if (((long) ((int) length)) != length) {
                    throw new IOException("");
                }
                byte[] bArr2 = new byte[((int) length)];
                randomAccessFile2.readFully(bArr2);
                try {
                    randomAccessFile2.close();
                    return bArr2;
                } catch (IOException e2) {
                    e2.printStackTrace();
                    return bArr2;
                }
            } catch (Throwable th2) {
                // The handle is kept here so that the fallback path can still close it after a
                // failed read.
                randomAccessFile = randomAccessFile2;
            }
        } catch (Throwable th3) {
        }
        byte[] bArr3 = new byte[0];
        if (randomAccessFile != null) {
            try {
                randomAccessFile.close();
            } catch (IOException e3) {
                e3.printStackTrace();
                return bArr3;
            }
        }
        return bArr3;
    }

    /**
     * Returns at most num bytes from the start of the file, looping because one read may return
     * fewer bytes than asked. Example: num 16 on a 10-byte file reads 10 bytes, gets -1, and trims
     * to a 10-byte array. It returns null for a missing, empty or unreadable file, and also when
     * num is 0 (the loop stops with total 0) or negative (allocation throws and is caught).
     */
    public static byte[] readFileHead(String file, int num) {
        File f = new File(file);
        if (f.exists()) {
            byte[] retBytes;
            FileInputStream fis = null;
            int total = 0;
            try {
                fis = new FileInputStream(f);
                retBytes = new byte[num];
                while (true) {
                    int rlen = fis.read(retBytes, total, retBytes.length - total);
                    if (rlen == -1) {
                        break;
                    }
                    total += rlen;
                    if (total >= num) {
                        break;
                    }
                }

                // An empty file gives null rather than a zero-length array, so callers must check
                // for null.
                if (total == 0) {
                    return null;
                }
                // A short file is trimmed so the array length equals the bytes actually read.
                if (total < num) {
                    byte[] bs = new byte[total];
                    System.arraycopy(retBytes, 0, bs, 0, total);
                    retBytes = bs;
                }
                return retBytes;
            } catch (Throwable t) {
                return null;
            } finally {
                CommonUtil.closeQuietly((Closeable) fis);
            }
        }
        return null;
    }

    /**
     * Copies the file through a 4 KiB buffer; available() only sizes the output stream at first,
     * and the loop reads until end of stream. Unlike the other readers, failures propagate to the
     * caller.
     */
    public static byte[] readFileFully(String path) throws Throwable {
        byte[] bArr = null;
        FileInputStream fileInputStream = null;
        ByteArrayOutputStream byteArrayOutputStream = null;
        try {
            fileInputStream = new FileInputStream(path);
            byteArrayOutputStream = new ByteArrayOutputStream(fileInputStream.available());
            byte[] bArr2 = new byte[4096];
            while (true) {
                int read = fileInputStream.read(bArr2);
                if (-1 == read) {
                    break;
                }
                byteArrayOutputStream.write(bArr2, 0, read);
            }
            bArr = byteArrayOutputStream.toByteArray();
            if (bArr == null) {
                bArr = "".getBytes();
            }
            CommonUtil.closeQuietly((Closeable) fileInputStream);
            CommonUtil.closeQuietly((Closeable) byteArrayOutputStream);
            return bArr;
        } catch (Throwable th) {
            throw th;
        } finally {
            CommonUtil.closeQuietly((Closeable) fileInputStream);
            CommonUtil.closeQuietly((Closeable) byteArrayOutputStream);
        }
    }

    /**
     * Deletes depth-first and returns true when the path does not exist. A failed child is
     * ignored, but its parent directory then stays non-empty, so that parent's delete and the
     * overall result become false.
     */
    public static boolean deleteRecursively(File file) {
        if (!file.exists()) {
            return true;
        }
        if (file.isDirectory()) {
            File[] listFiles = file.listFiles();
            // listFiles returns null on an I/O error, in which case the delete below is tried on
            // the directory itself.
            if (listFiles != null) {
                for (File child : listFiles) {
                    deleteRecursively(child);
                }
            }
        }
        try {
            return file.delete();
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * Resolves the package's uid and takes the first package registered under that uid, which can
     * differ from pkgName when several packages share a uid. It then hashes the DER encoding of
     * that package's first signing certificate. On any failure the result is the empty string,
     * because hash is only assigned at the last step.
     */
    public static String getSignatureHash(Context context, String pkgName) {
        ByteArrayInputStream bInput = null;
        String hash = "";
        try {
            PackageManager packMgr = context.getPackageManager();
            int uid = packMgr.getApplicationInfo(pkgName, 0).uid;
            String pkgNames[] = packMgr.getPackagesForUid(uid);
            PackageInfo pkgInfo = packMgr.getPackageInfo(pkgNames[0], PackageManager.GET_SIGNATURES);
            Signature signArray[] = pkgInfo.signatures;
            Signature sign = signArray[0];
            bInput = new ByteArrayInputStream(sign.toByteArray());
            CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
            X509Certificate cert = (X509Certificate) certFactory.generateCertificate(bInput);
            hash = CommonUtil.hashHex(cert.getEncoded());
        } catch (Throwable th) {
            if (bInput != null) {
                try {
                    bInput.close();
                } catch (Throwable e) {
                }
            }
            return hash;
        }
        try {
            bInput.close();
            return hash;
        } catch (Throwable e) {
            return hash;
        }
    }

    /**
     * Opens the APK as a jar and hashes every certificate that signed AndroidManifest.xml, in the
     * order the jar reports them. An unsigned manifest, or any Exception while reading it, leaves
     * the list empty; only the JarFile constructor's IOException reaches the caller.
     */
    public static List<String> getApkCertHashes(File f) throws IOException {
        List<String> list = new ArrayList<String>();
        JarFile jarFile = new JarFile(f);
        try {
            // The 8 KiB array is only scratch space for draining the entry, and its contents are
            // discarded.
            Certificate[] certificates = readEntryCertificates(jarFile, jarFile.getJarEntry("AndroidManifest.xml"), new byte[8192]);
            if (certificates != null) {
                for (Certificate certificate : certificates) {
                    list.add(CommonUtil.hashHex(certificate.getEncoded()));
                }
            }
        } catch (Exception e) {
        } finally {
            jarFile.close();
        }
        return list;
    }

    /**
     * Returns the entry's certificates, or null if the entry is unsigned, a null entry, or an
     * IOException occurs while reading. Other throwables are rethrown after the stream is closed;
     * getApkCertHashes catches Exception subclasses among them.
     */
    public static Certificate[] readEntryCertificates(JarFile jarFile, JarEntry jarEntry, byte[] bArr) {
        InputStream inputStream = null;
        Certificate[] certificates;
        try {
            inputStream = jarFile.getInputStream(jarEntry);
            // Read the whole entry so that its certificates are verified
            while (inputStream.read(bArr, 0, bArr.length) != -1) {
            }
            certificates = jarEntry != null ? jarEntry.getCertificates() : null;
        } catch (IOException e) {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e2) {
                }
            }
            return null;
        } catch (Throwable th) {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e3) {
                }
            }
            throw th;
        }
        try {
            inputStream.close();
        } catch (IOException e4) {
        }
        return certificates;
    }

    /**
     * Creates a packet from id i and the payload through the shared factory, encodes it with the
     * module name in both name arguments, and wraps the bytes as a PacketConfigResult.
     */
    public static ConfigResult decodeConfig(int i, byte[] bArr) {
        Packet packet = SdkConfig.packetFactory.create(i, bArr, "");
        String str = SdkConfig.moduleName;
        byte[] encoded = CommonUtil.encodePacket(str, str, packet, false);
        return new PacketConfigResult(new PacketData(encoded));
    }

    /**
     * A sticky broadcast is fetched with registerReceiver(null, filter), which returns the last
     * battery intent without keeping a receiver. The percentage is level * 100 / scale, clamped to
     * 0..100; for example, level 45 with scale 50 gives 90. It returns -1 when there is no intent,
     * scale is 0, or anything throws.
     */
    public static int getBatteryLevel(Context context) {
        try {
            Intent registerReceiver = context.registerReceiver(null, new IntentFilter("android.intent.action.BATTERY_CHANGED"));
            if (registerReceiver != null && TextUtils.equals(registerReceiver.getAction(), "android.intent.action.BATTERY_CHANGED")) {
                int intExtra = registerReceiver.getIntExtra("level", 0);
                int intExtra2 = registerReceiver.getIntExtra("scale", 100);
                // A scale of 0 would divide by zero, so it falls through to -1.
                if (intExtra2 != 0) {
                    intExtra = (intExtra * 100) / intExtra2;
                    if (intExtra < 0) {
                        intExtra = 0;
                    }
                    if (intExtra > 100) {
                        intExtra = 100;
                    }
                    return intExtra;
                }
            }
        } catch (Throwable th) {
        }
        return -1;
    }

    /**
     * From API 14 the JVM system property is read, which is null when no proxy is set; older
     * releases use android.net.Proxy.getHost.
     */
    public static String getProxyHost(Context context) {
        if (Build.VERSION.SDK_INT >= 14) {
            return System.getProperty("http.proxyHost");
        }
        return Proxy.getHost(context);
    }

    public static int getProxyPort(Context context) {
        if (Build.VERSION.SDK_INT >= 14) {
            try {
                // An unset property makes parseInt(null) throw NumberFormatException, so a missing
                // port becomes -1.
                return Integer.parseInt(System.getProperty("http.proxyPort"));
            } catch (NumberFormatException e) {
                return -1;
            }
        } else {
            return Proxy.getPort(context);
        }
    }
}
