// Stand-in for the Tencent face SDK's session parameters (com.tencent.cloud.huiyansdkface.facelight.net.model.Param), not in this tree.
package com.tencent.cloud.huiyansdkface.facelight.net.model;

public class Param {
    private static String appId = "";
    private static String orderNo = "";
    private static String bestImgInfo = "";

    public static String getAppId() {
        return appId;
    }

    public static String getOrderNo() {
        return orderNo;
    }

    public static void appendBestImgInfo(String info) {
        bestImgInfo += info;
    }
}
