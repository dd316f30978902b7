/*
 * Performs no encoding; its one method only writes the object to standard output.
 */
package com.telvalia.webmeter.module.ticket;

import org.json.JSONObject;

public class MyBase64Utils {

    //打印json对象，固定返回"1"
    public String encode(JSONObject json) {

        System.out.println(json);
        return "1";
    }
}
