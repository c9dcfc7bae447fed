/*
 * Turns a bare certificate body into PEM text and computes a SHA-256 hex fingerprint of a parsed
 * X.509 certificate's public key; the PEM string from getCertificate is the kind of input
 * getFingerPrint parses.
 */
package com.tencent.cloud.huiyansdkface.wehttp2;

import com.tencent.cloud.huiyansdkface.okio.ByteString;

import java.io.ByteArrayInputStream;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

public class HttpsCertificateUtils {
    public static String getFingerPrint(String certificate) {
        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            Certificate cer = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(certificate.getBytes()));
            // The digest covers only the encoded public key, not the whole certificate, so a
            // reissued certificate with the same key yields the same fingerprint.
            return ByteString.of(MessageDigest.getInstance("SHA256").digest(cer.getPublicKey().getEncoded())).hex();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Any parsing or digest failure, including a null input that throws inside the try, ends
        // here with null.
        return null;
    }

    // 将证书内容按每行 64 个字符拼装为 PEM 格式
    public static String getCertificate(String cert) {
        cert = cert.trim();
        StringBuilder certBuilder = new StringBuilder();
        certBuilder.append("-----BEGIN CERTIFICATE-----\n");
        String endStr = "-----END CERTIFICATE-----";
        int index = 0;
        int length = cert.length();
        while (index + 64 <= length) {
            String line = cert.substring(index, index + 64);
            certBuilder.append(line + "\n");
            index += 64;
        }

        // Example: a 150-character body gives full lines at 0 and 64, then 150 % 64 = 22 trailing
        // characters from index 128; a length that is a multiple of 64 adds no extra line.
        int remainingChars = length % 64;
        if (remainingChars > 0) {
            String line = cert.substring(length - remainingChars, length);
            certBuilder.append(line + "\n");
        }
        certBuilder.append(endStr);
        return certBuilder.toString();
    }
}
