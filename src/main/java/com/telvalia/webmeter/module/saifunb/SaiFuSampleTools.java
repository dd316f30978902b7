/*
 * Stores a flow-curve record, given as JSON, through a Hibernate session under the entity name
 * t_flow_curve. save changes the caller's object in place before converting it to a map for
 * saveOrUpdate: the curve text becomes a Clob, f_hand_date becomes a Date and id becomes an
 * Integer.
 */
package com.telvalia.webmeter.module.saifunb;

import com.af.plugins.JsonTools;

import java.text.ParseException;
import java.text.SimpleDateFormat;

import org.hibernate.LobHelper;
import org.hibernate.internal.SessionImpl;
import org.json.JSONObject;

public class SaiFuSampleTools {

    /**
     * One SimpleDateFormat is shared by every instance; it is not thread-safe, so saves parse with
     * it one at a time.
     */
    private static SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");

    public void save(JSONObject object, SessionImpl session) throws ParseException {
        LobHelper lh = session.getLobHelper();
        object.put("f_flow_curve_value", lh.createClob(object.getString("f_flow_curve_value")));
        if (object.has("f_hand_date")) {
            synchronized (simpleDateFormat) {
                // The yyyy-MM-dd pattern reads only the leading date, so any time of day after it
                // is ignored and midnight is stored.
                object.put("f_hand_date", simpleDateFormat.parse(object.getString("f_hand_date")));
            }
        }
        if (object.has("id")) {
            object.put("id", Integer.parseInt(object.getString("id")));
        }
        session.saveOrUpdate("t_flow_curve", JsonTools.toHashMap(object));
    }
}
