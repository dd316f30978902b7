/*
 * Holds one settlement user record, built only through the nested Builder, which hands a
 * JSONObject to JsonHelper.toParse and casts the result. The getters for price id, address and
 * balance replace a null field with a default, while the other getters come from Lombok @Data and
 * may return null.
 */
package com.telvalia.webmeter.common.entity;

import com.telvalia.util.JsonHelper;

import lombok.Data;
import org.json.JSONObject;

/**
 * 用户信息实体
 */
@Data
public class SettlementUserInfoEntity {
    private Integer version;
    private Double f_balance;
    private String f_user_type;
    private String f_gasproperties;
    private String f_user_name;
    private String f_userinfo_code;
    private Integer f_people_num;
    private Integer f_price_id;
    private String f_address;

    private SettlementUserInfoEntity(){}

    public Integer getF_price_id() {
        // A null price id reads as 0, so callers cannot tell a missing id from an id of 0.
        return f_price_id==null?0:f_price_id;
    }

    public String getF_address() {
        // A null address yields a fixed placeholder text, never null.
        return f_address==null?"地址信息不存在":f_address;
    }

    public Double getF_balance() {
        // The ternary is typed double, so null becomes 0.0 and a present value is unboxed and
        // reboxed.
        return f_balance==null?0:f_balance;
    }

    public static class Builder {

        private final SettlementUserInfoEntity entity;

        public Builder(JSONObject userInfo) {
            entity = (SettlementUserInfoEntity) JsonHelper.toParse(userInfo, SettlementUserInfoEntity.class);
        }

        public SettlementUserInfoEntity build() {
            return entity;
        }
    }
}
