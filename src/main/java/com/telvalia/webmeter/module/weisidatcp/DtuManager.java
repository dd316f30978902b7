/*
 * Tracks two JSON lists: DTU ids copied by init, which isHas consumes one match at a time, and
 * users, which removeUser marks as sent in place. init or userInit must run before the matching
 * lookup, since both fields start null.
 */
package com.telvalia.webmeter.module.weisidatcp;

import org.json.JSONArray;
import org.json.JSONObject;

public class DtuManager {
    private JSONArray dtus = null;
    private JSONArray users = null;

    public JSONArray init(JSONArray dtus) {
        JSONArray ret = new JSONArray();
        for (int i = 0; i < dtus.length(); i++) {
            ret.put(new JSONObject().put("f_kuopin_id", dtus.getJSONObject(i).getString("f_kuopin_id")));
        }
        this.dtus = ret;
        return ret;
    }

    /**
     * Removes the first entry whose id matches, so a second call with the same id returns false.
     */
    public boolean isHas(String dtuId) {
        for (int i = 0; i < dtus.length(); i++) {
            if (dtuId.equals(dtus.getJSONObject(i).get("f_kuopin_id"))) {
                dtus.remove(i);
                return true;
            }
        }
        return false;
    }

    public JSONArray userInit(JSONArray users) {
        this.users = users;
        return users;
    }

    /**
     * Marks rather than removes the first matching user, and returns the same array whether or not
     * a match was found.
     */
    public JSONArray removeUser(String meternumber) {
        for (int i = 0; i < users.length(); i++) {
            if (meternumber.equals(users.getJSONObject(i).getString("f_meternumber"))) {
                users.getJSONObject(i).put("f_sendsuccess", "success");
                return users;
            }
        }
        return users;
    }

    public JSONArray getFor200(int l) {
        JSONArray ret = new JSONArray();
        for (int i = 0; i < l; i++) {
            ret.put(new JSONObject().put("index", "" + i));
        }
        return ret;
    }

    public void sleep(int time) throws InterruptedException {
        // Converts seconds to milliseconds, so 3 sleeps for 3000.
        Thread.sleep(time * 1000);
    }
}
