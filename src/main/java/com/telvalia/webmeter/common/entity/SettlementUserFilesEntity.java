/*
 * Holds one user file's account-opening settlement data, which the nested Builder fills from a
 * JSON object through JsonHelper. Several numeric getters hand back zero instead of null, and
 * getUserFilesUserId chooses which of two id fields to return from the sale version that
 * WebMeterInfo reports.
 */
package com.telvalia.webmeter.common.entity;

import com.telvalia.util.JsonHelper;
import com.telvalia.webmeter.enums.SaleVersionEnum;
import com.telvalia.webmeter.tools.WebMeterInfo;

import lombok.Data;
import org.json.JSONObject;

/**
 * @Description 用户档案开户清单数据
 */
@Data
public class SettlementUserFilesEntity {

    // 用户档案主键
    private Integer f_userfiles_id;
    // 用户档案主键
    private Integer f_user_id;
    // 表号
    private String f_meternumber;
    // 用户ID
    private String f_userinfo_id;
    // 气表品牌的键
    private Integer f_gasbrand_id;
    private Integer f_meteread_number;
    // 价格分类ID
    private Integer f_price_id;
    // 用户类型
    private String f_user_type;
    // 燃气性质
    private String f_gas_properties;
    // 地址ID
    private Integer f_useraddress_id;
    // 表计底数
    private Double f_meter_base;
    // 表内余额
    private Double f_balance_amount;
    // 表内余量
    private Double f_balance_gas;
    // 最后抄表日期
    private String f_meteread_date;
    // 总购气量
    private Double f_total_usegas_amount;
    private Double f_input_gas;
    // 金额(总购气费用)
    private Double f_total_fee;
    // 开户日期
    private String f_open_date;
    // 版本号
    private Integer version;
    // 分公司名称
    private String f_filiale;
    // 分公司ID
    private String f_filialeid;
    private String f_filialeids;
    // 网点
    private String f_outlets;
    private String f_orgstr;
    private String f_orgid;
    private String f_depid;
    // 机构名称
    private String f_orgname;
    // 网点名称
    private String f_depname;

    /**
     * A null value is read as 0, so callers can do arithmetic on the result without a null check.
     */
    public Integer getF_meteread_number() {
        return f_meteread_number == null ? 0 : f_meteread_number;
    }

    public Integer getF_price_id() {
        return f_price_id == null ? 0 : f_price_id;
    }

    public Integer getF_useraddress_id() {
        return f_useraddress_id == null ? 0 : f_useraddress_id;
    }

    /**
     * For Double fields the literal 0 is widened, so a null field yields 0.0.
     */
    public Double getF_balance_amount() {
        return f_balance_amount == null ? 0 : f_balance_amount;
    }

    public Double getF_meter_base() {
        return f_meter_base == null ? 0 : f_meter_base;
    }

    public Double getF_total_usegas_amount() {
        return f_total_usegas_amount == null ? 0 : f_total_usegas_amount;
    }

    /**
     * 兼容vue3
     *
     * @return {@link Integer}
     */
    public Integer getUserFilesUserId() {
        // The version is read on every call rather than stored, so the result follows whatever
        // version is current.
        SaleVersionEnum saleVersionEnum = WebMeterInfo.getSaleNameEnum();
        // Only Vue_V3 returns f_userfiles_id; any other version, including a null result, falls
        // through to f_user_id.
        if (saleVersionEnum == SaleVersionEnum.Vue_V3) {
            return f_userfiles_id;
        }
        return f_user_id;
    }

    /**
     * Outside code cannot use new here, so instances come through Builder.
     */
    private SettlementUserFilesEntity() {
    }

    public static class Builder {

        private final SettlementUserFilesEntity entity;

        public Builder(JSONObject userFiles) {
            // Parsing happens once, in the constructor, and build returns that same instance each
            // time it is called.
            entity = (SettlementUserFilesEntity) JsonHelper.toParse(userFiles, SettlementUserFilesEntity.class);
        }

        public SettlementUserFilesEntity build() {
            return entity;
        }

    }

}
