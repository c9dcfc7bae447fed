/*
 * Holds the millisecond length of one hour, 3,600,000, and a shared int counter that starts at 0.
 */
package com.tencent.turingfd.sdk.mfa;

import java.util.concurrent.TimeUnit;

public class TimeConstants
{
    public static long HOUR_MILLIS = TimeUnit.HOURS.toMillis(1L);
    public static int counter = 0;
    static
    {
        TimeUnit.HOURS.toMillis(4L);
    }
}
