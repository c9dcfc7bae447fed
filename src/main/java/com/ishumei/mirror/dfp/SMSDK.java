/*
 * A static facade over the native library smsdk_mirror. A static initializer loads the library,
 * and the public methods forward their arguments to class-synchronized native methods. All public
 * wrappers except v1 catch any Throwable from the native call. For example, an
 * UnsatisfiedLinkError after a failed load becomes an IOException in most wrappers and an empty
 * string in v3.
 */
package com.ishumei.mirror.dfp;

import android.content.Context;
import android.util.Log;

import com.ishumei.mirror.appscan.ErrorReporter;
import com.ishumei.mirror.util.StringUtils;

import java.io.IOException;

public class SMSDK {
    public static final int UNKNOWN_ID = -1;
    public static final int LOCAL_ID = 0;
    public static final int SERVER_ID = 1;
    public static final int OLD_ID = 2;
    private static final String TAG = "Smlog";

    static {
        // A load failure is reported and logged but not rethrown, so the class still initialises.
        // Later native calls then fail inside the wrappers below.
        try {
            System.loadLibrary("smsdk_mirror");
        } catch (Throwable e) {
            ErrorReporter.getInstance().report(e);
            Log.e(TAG, StringUtils.decodeHexInverted("93969d8c928c9b94d18c90df93909e9bdf999e96939a9bd1"), e);
        }
    }

    /**
     * Because the native methods are static synchronized, they all lock on the class object. Calls
     * from different threads therefore run one at a time.
     */
    private static synchronized native String z1();

    public static synchronized native String w1(final Context context, final String organization, final String orgAppKey, final String appName, final String version, final String channel, final String routeProxy, final String configure, final long timeout);

    public static synchronized native boolean ma();

    private static synchronized native String w3(final Context context, final String organization, final String orgAppKey, final String appName, final String channel);

    private static synchronized native int z3(final String token);

    private static synchronized native String x4(final String organization, final String orgAppKey);

    private static synchronized native String x6(final String organization, final String orgAppKey);

    /**
     * The arguments are passed to w1 by position, and nothing is caught. Any native error,
     * including a missing library, reaches the caller unchanged.
     */
    public static String v1(final Context context, final String pz, final String cv, final String ch, final String organization, final String orgAppKey, final String appName, final String appVersion, final long timeout) {
        return w1(context, pz, cv, ch, organization, orgAppKey, appName, appVersion, timeout);
    }

    public static String v3(final Context context, final String organization, final String orgAppKey, final String appName, final String token) {
        // Every failure, even an Error, is swallowed, so an empty string is the only sign that the
        // native call failed.
        try {
            return w3(context, organization, orgAppKey, appName, token);
        } catch (Throwable ignored) {
            return "";
        }
    }

    public static String x3(final String organization, final String data) throws IOException {
        try {
            // the native side takes the arguments in reverse order
            return x4(data, organization);
        } catch (Throwable e) {
            // Wrapping the Throwable lets callers handle a single checked exception type, while
            // keeping the original as the cause.
            throw new IOException(e);
        }
    }

    public static String x5(final String data, final String token) throws IOException {
        try {
            // the native side takes the arguments in reverse order
            return x6(token, data);
        } catch (Throwable e) {
            throw new IOException(e);
        }
    }

    public static String getCodePath(final Context context) {
        // When context is null, this returns a fixed string decoded by StringUtils instead of
        // throwing. Otherwise it returns the package code path reported by the Context.
        if (context == null) {
            return StringUtils.decodeHexInverted("9c8b87a0968ca0918a9393");
        }
        return context.getPackageCodePath();
    }

    public static String z2() throws IOException {
        // The same wrapping as in x3 turns native failures into IOException.
        try {
            return z1();
        } catch (Throwable e) {
            throw new IOException(e);
        }
    }

    public static int idType(final String token) throws IOException {
        try {
            // The int comes straight from the native side. A failed call throws IOException rather
            // than returning a value.
            return z3(token);
        } catch (Throwable e) {
            throw new IOException(e);
        }
    }
}
