/*
 * A Serializable envelope holding the server's result code, message, status fields and a generic
 * result payload.
 */
package com.tencent.cloud.huiyansdkface.normal.net;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 网络 response 基类
 */
public class BaseResponse<T extends Serializable> implements Serializable {
    public String code;
    public String msg;

    public String bizSeqNo;

    /**
     * Each entry pairs its own return code with its message.
     */
    public ArrayList<RetList> retList;

    public String status;

    public String transactionTime;
    public String submitKey;

    /**
     * T is bound to Serializable so the whole response, payload included, can be serialized.
     */
    public T result;

    public String ecifNo;
    public String csrfToken;

    public static class RetList implements Serializable {
        public String retCode;
        public String retMessage;
    }
}
