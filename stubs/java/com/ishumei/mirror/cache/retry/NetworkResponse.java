// Stand-in for the Shumei SDK's HTTP response holder (not in the tree).
package com.ishumei.mirror.cache.retry;

public class NetworkResponse {
    public final int statusCode;
    public final byte[] data;

    public NetworkResponse(int statusCode, byte[] data) {
        this.statusCode = statusCode;
        this.data = data;
    }
}
