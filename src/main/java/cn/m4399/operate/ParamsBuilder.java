/*
 * Builds a fresh map on each call, holding the app id, group, package name and the face-verify
 * SDK's version, chained in that order.
 */
package cn.m4399.operate;

import cn.m4399.operate.support.ChainedMap;

/**
 * The parameters every face-verify request carries.
 */
class ParamsBuilder {

    static ChainedMap<String, String> create(String name, String group, String packageName) {
        return new ChainedMap<String, String>()
                .chain("appid", name)
                .chain("group", group)
                .chain("packageName", packageName)
                .chain("version", FaceVerifySdk.getInstance().getVersion());
    }
}
