/*
 * Holds a named client with a group, an optional secret and a platform code that defaults to
 * PLATFORM_DEFAULT; the setters return this so calls can chain.
 */
package cn.m4399.operate;

import android.support.annotation.NonNull;

public class FvClient {
    public static final String PLATFORM_DEFAULT = "1";
    public static final String PLATFORM_OTHER = "2";
    public static final String PLATFORM_ALT = "1";
    public final String group;
    public final String name;
    /**
     * Left null until setSecret is called; toString prints it as is.
     */
    public String secret;
    public String platform = PLATFORM_DEFAULT;

    public FvClient(String name, String group) {
        this.group = group;
        this.name = name;
    }

    public FvClient setSecret(String secret) {
        this.secret = secret;

        return this;
    }

    public String getPlatform() {
        return platform;
    }

    /**
     * Sets the platform, see {@link #PLATFORM_DEFAULT} and {@link #PLATFORM_OTHER}.
     *
     * @param platform Provided by API.
     * @return FvClient.
     */
    public FvClient setPlatform(String platform) {
        // No check is made; any string, including null, is stored.
        this.platform = platform;
        return this;
    }

    @NonNull
    @Override
    public String toString() {
        return "FvClient{" +
                "platform=" + platform +
                ", group=" + group + "" +
                name + '\'' +
                ", secret='" + secret + '\'' +
                '}';
    }
}
