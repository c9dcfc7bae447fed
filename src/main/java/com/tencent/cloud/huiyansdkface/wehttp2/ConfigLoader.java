package com.tencent.cloud.huiyansdkface.wehttp2;

/**
 * 配置装载器
 */
public interface ConfigLoader {
    /**
     * 保存配置
     */
    void save();

    /**
     * 加载配置
     */
    void loadOnce();
}
