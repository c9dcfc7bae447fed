/*
 * Holds an HTTP status code and body bytes, plus static process-wide values. appContext must be
 * set before CounterStore or UploadThrottle is first created, since their constructors read it.
 */
package com.ishumei.mirror.storage;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * SDK HTTP response
 */
public class NetworkResponse2 {
    public static String sdkName;
    public static long startTime;


    private int statusCode;

    private byte[] data;

    private int dataLength;

    private InputStream stream;

    public static Context appContext;

    public static Context getAppContext(){
        return appContext;
    }

    public NetworkResponse2() {
    }

    /**
     * dataLength is taken from the array here, so passing null data throws a NullPointerException.
     */
    public NetworkResponse2(int statusCode, byte[] data) {
        this.statusCode = statusCode;
        this.dataLength = data.length;
        this.data = data;
        this.stream = null;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public int getDataLength() {
        return dataLength;
    }

    public byte[] getData() {
        return data;
    }

    /**
     * Each call wraps data in a fresh ByteArrayInputStream, so callers get independent streams
     * starting at offset 0. The stream field is not consulted, and a response built with the empty
     * constructor returns null.
     */
    public InputStream getStream() {
        if (data != null) {
            InputStream stream = new ByteArrayInputStream(data);
            return stream;
        } else {
            return null;
        }
    }
}
