/*
 * Holds a user id, meter number and MeterTableStateEnum state, created only by Builder from a
 * JSONObject through JsonHelper.toParse. The hand-written getters return the fields unchanged, and
 * Lombok skips generating those it finds already declared.
 */
package com.telvalia.webmeter.common.entity;

import com.telvalia.util.JsonHelper;
import com.telvalia.webmeter.enums.business.MeterTableStateEnum;

import lombok.Data;
import org.json.JSONObject;

@Data
public class UserFilesEntity {
    private String userId;
    private String f_meternumber;
    private MeterTableStateEnum f_table_state;

    private UserFilesEntity(){}

    public String getUserId() {
        return userId;
    }

    public String getF_meternumber() {
        return f_meternumber;
    }

    public MeterTableStateEnum getF_table_state() {
        return f_table_state;
    }

    public static class Builder{

        private final UserFilesEntity entity;

        public Builder(JSONObject userFiles) {
            // The cast relies on toParse returning an instance of the requested class.
            entity = (UserFilesEntity) JsonHelper.toParse(userFiles, UserFilesEntity.class);
        }

        public UserFilesEntity build(){
           return entity;
        }
    }
}
