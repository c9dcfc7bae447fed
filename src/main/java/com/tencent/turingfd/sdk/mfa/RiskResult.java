/*
 * Carries the outcome of one risk detection: a result code, session id, timestamp and several
 * string fields, with mutable retry and flag counters. The three-int constructor builds a result
 * carrying only a code, with empty strings and zero time. The ResultData constructor copies values
 * through the nested holder's static getters.
 */
package com.tencent.turingfd.sdk.mfa;

public class RiskResult
{
    public static final byte[] EMPTY_BYTES = new byte[0];
    public final String sessionId;
    public final long timestamp;
    public final int resultCode;
    public final String message;
    public final String payload;
    public final String signature;
    public final String extra;
    public int retryTimes;
    public int flags;

    /**
     * Gives a code-only result with zero retries and zero flags, such as withCode(-1).
     */
    public static RiskResult withCode(int resultCode)
    {
        return new RiskResult(resultCode, 0, 0);
    }

    public RiskResult(int resultCode, int retryTimes, int flags)
    {
        this.sessionId = "";
        this.timestamp = 0L;
        this.resultCode = resultCode;
        this.message = "";
        this.payload = "";
        this.signature = "";
        this.extra = "";
        this.retryTimes = retryTimes;
        this.flags = flags;
    }

    /**
     * Every result built here has code 0, because getResultCode ignores its argument. payload
     * takes ResultData.signature, signature takes extra, and extra takes extraInfo; the byte array
     * from getPayload is not stored.
     */
    public RiskResult(ResultData data)
    {
        this.retryTimes = 0;
        this.flags = 0;
        this.sessionId = ResultData.getSessionId(data);
        this.timestamp = ResultData.getTimestamp(data);
        this.resultCode = ResultData.getResultCode(data);
        ResultData.getPayload(data);
        this.message = ResultData.getMessage(data);
        this.payload = ResultData.getSignature(data);
        this.signature = ResultData.getExtra(data);
        this.extra = ResultData.getExtraInfo(data);
    }


    /**
     * A plain holder whose fields start as null or 0; the static getters read them, and a null
     * argument makes every getter that reads a field throw NullPointerException.
     */
    public static final class ResultData
    {
        public long timestamp;
        public String message;
        public String signature;
        public String extra;
        public String sessionId;
        public String extraInfo;

        /**
         * The int argument is ignored.
         */
        public ResultData(int ignored)
        {
        }

        public static String getSessionId(ResultData data)
        {
            return data.sessionId;
        }

        public static long getTimestamp(ResultData data)
        {
            return data.timestamp;
        }

        /**
         * Returns 0 for any input, including null.
         */
        public static int getResultCode(ResultData data)
        {
            return 0;
        }

        /**
         * Returns null for any input.
         */
        public static byte[] getPayload(ResultData data)
        {
            return null;
        }

        public static String getMessage(ResultData data)
        {
            return data.message;
        }

        public static String getSignature(ResultData data)
        {
            return data.signature;
        }

        public static String getExtra(ResultData data)
        {
            return data.extra;
        }

        public static String getExtraInfo(ResultData data)
        {
            return data.extraInfo;
        }
    }
}
