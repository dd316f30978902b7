/*
 * Data carrier for a meter change, holding old and new meter numbers, user ids, device id and the
 * IoT and terminal docking modes. The constructor is private, so outside this class instances come
 * from the Builder, which converts a JSONObject through JsonHelper.toParse. equals, hashCode and
 * toString cover every field of this class. equals and hashCode also fold in the
 * GetInstructMetaDataDto parent through super calls, but toString does not.
 */
package com.telvalia.webmeter.common.dto;

import com.telvalia.util.JsonHelper;
import com.telvalia.webmeter.enums.business.IOTDockingModeEnum;
import com.telvalia.webmeter.enums.business.TelecomDockingModeEnum;

import org.json.JSONObject;

/**
 * 更换表数据
 */
@SuppressWarnings("LombokGetterMayBeUsed")
public class GetChangeMeterDataDto extends GetInstructMetaDataDto {

    /**
     * None of these fields is validated here, and the setters accept null.
     */
    private String id;

    private String userId;
    private String f_userfiles_id_old;

    private String f_user_id;

    private String f_meternumber;

    private String f_newmeternumber;

    // 設備ID f_device_id
    private String f_device_id;

    // 物联网卡类型
    private IOTDockingModeEnum f_iot_type;

    // 终端类型 f_terminal_id
    private TelecomDockingModeEnum f_terminal_id;

    /**
     * Private, so callers go through the Builder, and super() runs the parent's no-argument
     * constructor.
     */
    private GetChangeMeterDataDto() {
        super();
    }

    @Override
    public boolean equals(Object o) {
        // The same reference is equal without comparing any fields.
        if (o == this) return true;
        // Rejects null as well as unrelated types, because instanceof is false for null.
        if (!(o instanceof GetChangeMeterDataDto)) return false;
        final GetChangeMeterDataDto other = (GetChangeMeterDataDto) o;
        // canEqual lets a subclass that overrides it refuse equality, which keeps a.equals(b) and
        // b.equals(a) in agreement.
        if (!other.canEqual((Object) this)) return false;
        // Parent fields must match too before this class's own fields are compared.
        if (!super.equals(o)) return false;
        final Object this$id = this.getId();
        final Object other$id = other.getId();
        // Each comparison treats two nulls as equal and a null against a non-null as different,
        // and the same pattern repeats for every field below.
        if (this$id == null ? other$id != null : !this$id.equals(other$id)) return false;
        final Object this$userId = this.getUserId();
        final Object other$userId = other.getUserId();
        if (this$userId == null ? other$userId != null : !this$userId.equals(other$userId)) return false;
        final Object this$f_userfiles_id_old = this.getF_userfiles_id_old();
        final Object other$f_userfiles_id_old = other.getF_userfiles_id_old();
        if (this$f_userfiles_id_old == null ? other$f_userfiles_id_old != null : !this$f_userfiles_id_old.equals(other$f_userfiles_id_old))
            return false;
        final Object this$f_user_id = this.getF_user_id();
        final Object other$f_user_id = other.getF_user_id();
        if (this$f_user_id == null ? other$f_user_id != null : !this$f_user_id.equals(other$f_user_id)) return false;
        final Object this$f_meternumber = this.getF_meternumber();
        final Object other$f_meternumber = other.getF_meternumber();
        if (this$f_meternumber == null ? other$f_meternumber != null : !this$f_meternumber.equals(other$f_meternumber))
            return false;
        final Object this$f_newmeternumber = this.getF_newmeternumber();
        final Object other$f_newmeternumber = other.getF_newmeternumber();
        if (this$f_newmeternumber == null ? other$f_newmeternumber != null : !this$f_newmeternumber.equals(other$f_newmeternumber))
            return false;
        final Object this$f_device_id = this.getF_device_id();
        final Object other$f_device_id = other.getF_device_id();
        if (this$f_device_id == null ? other$f_device_id != null : !this$f_device_id.equals(other$f_device_id))
            return false;
        final Object this$f_iot_type = this.getF_iot_type();
        final Object other$f_iot_type = other.getF_iot_type();
        // Enum constants compare by identity, so this matches only the same constant.
        if (this$f_iot_type == null ? other$f_iot_type != null : !this$f_iot_type.equals(other$f_iot_type))
            return false;
        final Object this$f_terminal_id = this.getF_terminal_id();
        final Object other$f_terminal_id = other.getF_terminal_id();
        if (this$f_terminal_id == null ? other$f_terminal_id != null : !this$f_terminal_id.equals(other$f_terminal_id))
            return false;
        return true;
    }

    protected boolean canEqual(Object other) {
        return other instanceof GetChangeMeterDataDto;
    }

    @Override
    public int hashCode() {
        // The multiplier is 59 and a null field counts as 43. Fields are hashed in the same order
        // that equals compares them, so objects that are equal get equal hashes as long as the
        // parent's hashCode agrees with its equals.
        final int PRIME = 59;
        // Starting from the parent hash keeps parent fields in the result. Example: a parent hash
        // of 1 and a null id give 1*59+43 = 102 after the first step, and int arithmetic wraps
        // silently on overflow.
        int result = super.hashCode();
        final Object $id = this.getId();
        result = result * PRIME + ($id == null ? 43 : $id.hashCode());
        final Object $userId = this.getUserId();
        result = result * PRIME + ($userId == null ? 43 : $userId.hashCode());
        final Object $f_userfiles_id_old = this.getF_userfiles_id_old();
        result = result * PRIME + ($f_userfiles_id_old == null ? 43 : $f_userfiles_id_old.hashCode());
        final Object $f_user_id = this.getF_user_id();
        result = result * PRIME + ($f_user_id == null ? 43 : $f_user_id.hashCode());
        final Object $f_meternumber = this.getF_meternumber();
        result = result * PRIME + ($f_meternumber == null ? 43 : $f_meternumber.hashCode());
        final Object $f_newmeternumber = this.getF_newmeternumber();
        result = result * PRIME + ($f_newmeternumber == null ? 43 : $f_newmeternumber.hashCode());
        final Object $f_device_id = this.getF_device_id();
        result = result * PRIME + ($f_device_id == null ? 43 : $f_device_id.hashCode());
        final Object $f_iot_type = this.getF_iot_type();
        result = result * PRIME + ($f_iot_type == null ? 43 : $f_iot_type.hashCode());
        final Object $f_terminal_id = this.getF_terminal_id();
        result = result * PRIME + ($f_terminal_id == null ? 43 : $f_terminal_id.hashCode());
        return result;
    }

    public String getId() {
        return this.id;
    }

    public String getUserId() {
        return this.userId;
    }

    public String getF_userfiles_id_old() {
        return this.f_userfiles_id_old;
    }

    public String getF_user_id() {
        return this.f_user_id;
    }

    public String getF_meternumber() {
        return this.f_meternumber;
    }

    public String getF_newmeternumber() {
        return this.f_newmeternumber;
    }

    public String getF_device_id() {
        return this.f_device_id;
    }

    public IOTDockingModeEnum getF_iot_type() {
        return this.f_iot_type;
    }

    public TelecomDockingModeEnum getF_terminal_id() {
        return this.f_terminal_id;
    }

    /**
     * The setters make the object mutable, so changing a field while it sits in a hash set or
     * serves as a map key changes its hash code and it can no longer be found there.
     */
    public void setId(String id) {
        this.id = id;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setF_userfiles_id_old(String f_userfiles_id_old) {
        this.f_userfiles_id_old = f_userfiles_id_old;
    }

    public void setF_user_id(String f_user_id) {
        this.f_user_id = f_user_id;
    }

    public void setF_meternumber(String f_meternumber) {
        this.f_meternumber = f_meternumber;
    }

    public void setF_newmeternumber(String f_newmeternumber) {
        this.f_newmeternumber = f_newmeternumber;
    }

    public void setF_device_id(String f_device_id) {
        this.f_device_id = f_device_id;
    }

    public void setF_iot_type(IOTDockingModeEnum f_iot_type) {
        this.f_iot_type = f_iot_type;
    }

    public void setF_terminal_id(TelecomDockingModeEnum f_terminal_id) {
        this.f_terminal_id = f_terminal_id;
    }

    @Override
    public String toString() {
        // Lists only this class's fields, so parent values are not printed.
        return "GetChangeMeterDataDto(id=" + this.getId() + ", userId=" + this.getUserId() + ", f_userfiles_id_old=" + this.getF_userfiles_id_old() + ", f_user_id=" + this.getF_user_id() + ", f_meternumber=" + this.getF_meternumber() + ", f_newmeternumber=" + this.getF_newmeternumber() + ", f_device_id=" + this.getF_device_id() + ", f_iot_type=" + this.getF_iot_type() + ", f_terminal_id=" + this.getF_terminal_id() + ")";
    }

    /**
     * build returns the parsed object unchanged, and each build call on one builder returns the
     * same instance.
     */
    public static class Builder {

        private final GetChangeMeterDataDto dto;

        public Builder(JSONObject getOpenAccountData) {
            // The cast relies on toParse returning an instance of the class it is given.
            dto = (GetChangeMeterDataDto) JsonHelper.toParse(getOpenAccountData, GetChangeMeterDataDto.class);
        }

        public GetChangeMeterDataDto build() {
            return dto;
        }
    }
}
