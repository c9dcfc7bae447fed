// Stand-in for the part of okhttp3's MediaType shaded into the Tencent face SDK (com.tencent.cloud.huiyansdkface.okhttp3), not in this tree.
package com.tencent.cloud.huiyansdkface.okhttp3;

public final class MediaType {
    private final String mediaType;

    private MediaType(String mediaType) {
        this.mediaType = mediaType;
    }

    /**
     * Returns null when the text is not of the form type/subtype.
     */
    public static MediaType parse(String string) {
        String[] parts = string.split(";")[0].trim().split("/");
        if (parts.length != 2 || parts[0].isEmpty() || parts[1].isEmpty()) {
            return null;
        }
        return new MediaType(string);
    }

    @Override
    public String toString() {
        return mediaType;
    }
}
