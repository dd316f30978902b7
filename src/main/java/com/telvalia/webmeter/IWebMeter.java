package com.telvalia.webmeter;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 物联网表接口
 */
public interface IWebMeter
{
    // 客户转换状态上传
    JSONArray customerStateChange(JSONArray users);

    // 档案同步上传
    JSONArray syncFile(JSONObject users);

    // 阀控下载
    JSONArray valveControl(JSONArray users);

    //物联网系统表充值
    JSONArray chargesMeter(JSONArray users);

    //物联网系统阶梯价格下载
    JSONArray priceChange(JSONArray users);

    //创建小区
    JSONArray createArea(JSONArray users);

    //阀门状态上传
    JSONArray valveState(JSONArray users);

    //阶梯金额
    JSONArray LadderAmount(JSONArray users);

}
