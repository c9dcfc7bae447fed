package cn.m4399.operate;

import cn.m4399.operate.support.network.HttpRequestBuilder;

import java.util.Map;

/**
 * Sends stats parameters to the stats host, fire and forget.
 */
public class StatSender {
    static final String STATS_URL = "https://sdk-tj.img-main.example/openapiv2/stats.html";

    public static void send(Map<String, String> params) {
        HttpRequestBuilder.post().setUrl(STATS_URL).addBodyParams(params).sendAndForget();
    }
}
