/*
 * 替身（stand-in）：宿主平台 com.af.plugins 的 HTTP 工具，经 Apache HttpClient 发请求。
 */
package com.af.plugins;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class RestTools {

    /**
     * GET，参数放在查询串中
     */
    public static String get(String url, JSONObject params) throws Exception {
        URIBuilder builder = new URIBuilder(url);
        params.keySet().forEach(key -> builder.addParameter(key, String.valueOf(params.get(key))));
        return execute(new HttpGet(builder.build()));
    }

    /**
     * POST，参数为 JSON 请求体
     */
    public static String post(String url, JSONObject params) throws IOException {
        HttpPost post = new HttpPost(url);
        post.setEntity(new StringEntity(params.toString(), ContentType.APPLICATION_JSON));
        return execute(post);
    }

    private static String execute(HttpUriRequest request) throws IOException {
        try (CloseableHttpClient client = HttpClients.createDefault()) {
            return client.execute(request, response -> EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8));
        }
    }
}
