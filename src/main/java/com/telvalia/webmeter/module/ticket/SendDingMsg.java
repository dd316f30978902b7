/*
 * Sends a ticket event to a DingTalk group robot as a markdown message and returns the raw reply
 * body. send formats the date, builds the message for the event type, posts it as UTF-8 JSON and
 * reads the errcode from the reply. The static switcher and targetTime are shared by every
 * instance and choose between the default and standby links. A non-zero errcode moves sending to
 * the standby link for five minutes and retries once there.
 */
package com.telvalia.webmeter.module.ticket;

import com.af.plugins.JsonTools;
import com.alibaba.fastjson.JSON;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class SendDingMsg {
    //推送给钉钉称为一次发送

    //标志位，如果一次发送失败，则将向备用链接发送，标志位为true
    private static boolean switcher = false;
    /**
     * Epoch milliseconds after which the default link is used again; the initial 0 lets the first
     * reply clear the flag.
     */
    private static long targetTime = 0L;

    private final Map<Integer, String> categoryMap = new HashMap<>();

    private final String URL = "https://oapi.dingtalk.com/robot/send?access_token=YOUR_ACCESS_TOKEN";

    private final String URL_STANDBY = "https://oapi.dingtalk.com/robot/send?access_token=YOUR_STANDBY_ACCESS_TOKEN";

    public String send(String serialNum, String date, String name, String category, String desc, Integer type, String worker) {

        String url;
        // The link is chosen from the flag as it stands. The five-minute reset is checked only
        // after a reply arrives, further down.
        if (!switcher) {
            url = URL;
        } else {
            url = URL_STANDBY;
        }


        // The input needs at least 19 characters. A value shaped like yyyy-MM-dd HH:mm:ss.S is cut
        // to its first 19 characters, and its first two hyphens become 年 and 月.
        date = date.substring(0, 19);
        date = date.replaceFirst("-", "年");
        date = date.replaceFirst("-", "月");

        /*
         * 添加请求参数，
         * */
        Map<String, Object> params = new HashMap<>();
        params.put("msgtype", "markdown");

        Map<String, Object> markdown = new HashMap<>();
        // 0 is a new ticket, 1 is urgent, 2 is a cancellation naming the current worker, 3 is a
        // cancellation before any answer. Any other value leaves markdown empty.
        switch (type) {
            case 0:
                markdown.put("title", "新工单");
                markdown.put("text", "# 新提交工单 \n ### 工单编号：" + serialNum + " \n #### 于" + date + " \n #### 由客户：" + name + "创建, 请及时响应 \n #### 工单类型：" + category + "  \n\n > " + desc);
                break;
            case 1:
                markdown.put("title", "工单加急");
                markdown.put("text", "# 工单加急提醒 \n ### 工单编号：" + serialNum + " \n #### 于" + date + " \n #### 由客户：" + name + "创建, 请及时响应 \n #### 工单类型：" + category + "  \n\n > " + desc);
                break;
            case 2:
                markdown.put("title", "工单取消");
                markdown.put("text", "# 工单取消提醒 \n ### 工单编号：" + serialNum + " \n #### 于" + date + " \n #### 由客户：" + name + "撤销了请求 \n #### 该工单当前负责人：" + worker + "  \n\n > ");
                break;
            case 3:
                markdown.put("title", "工单取消");
                markdown.put("text", "# 工单取消提醒 \n ### 工单编号：" + serialNum + " \n #### 于" + date + " \n #### 由客户：" + name + "撤销了请求 \n #### 该工单还未被应答" + " \n\n > ");
                break;
        }

        params.put("markdown", markdown);
        Map<String, Object> at = new HashMap<>();
        // Only new and urgent messages notify everyone in the group.
        if (type == 2 || type == 3) {
            at.put("isAtAll", false);
        } else {
            at.put("isAtAll", true);
        }

        params.put("at", at);


        String json = JSON.toJSONString(params);

        CloseableHttpClient httpClient = HttpClients.createDefault();
        HttpPost httpPost = new HttpPost(url);

        httpPost.addHeader("Content-Type", "application/json");
        // UTF-8 keeps the Chinese text intact in the body.
        StringEntity stringEntity = new StringEntity(json, "UTF-8");
        httpPost.setEntity(stringEntity);

        // Stays empty when the request throws, and that empty body is what gets parsed below.
        String responseContent = "";
        CloseableHttpResponse response = null;
        try {
            response = httpClient.execute(httpPost);
            HttpEntity entity = response.getEntity();
            responseContent = EntityUtils.toString(entity);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // The response and the client are both closed, whether or not the request succeeded.
            try {
                if (response != null) {
                    response.close();
                }
                httpClient.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }


        JSONObject jsonObject = JsonTools.convertToJson(responseContent);

        int errcode = (int) jsonObject.get("errcode");

        long now = System.currentTimeMillis();

        // Once five minutes have passed since the last failure, the flag clears and the next call
        // uses the default link again.
        if (now > targetTime) {//过一段时间后又去请求默认
            switcher = false;
        }

        if (errcode != 0) {
            switcher = true;
            targetTime = now + 300000;//切换到备用链后，5分钟后会切换回默认链接
            // A failure on the default link is sent once more on the standby link, and that reply
            // is returned; a failure on the standby link is returned as it is.
            if (url.equals(URL)) {
                // The date passed on is already formatted; it has no hyphens left and still has 19
                // characters, so reformatting it leaves it unchanged.
                return send(serialNum, date, name, category, desc, type, worker);
            }
        }

        return responseContent;

    }
}
