/*
 * Holds one manual meter-reading settlement record as a Lombok @Data bean, so getters, setters,
 * equals, hashCode and toString are generated for every field. Outside code cannot call the
 * private constructor. The nested Builder takes a JSONObject, hands it to JsonHelper.toParse with
 * this class as the target, and exposes the result through build().
 */
package com.telvalia.webmeter.common.entity;

import com.telvalia.util.JsonHelper;

import lombok.Data;
import org.json.JSONObject;

// 该表单用于存储手工结算方案相关的信息
@Data
public class SettlementHandPlanEntity {

    /**
     * Private, so classes other than this one and its nested Builder cannot use new.
     */
    private SettlementHandPlanEntity(){}

    private Integer f_meteread_id;      //抄表记录ID
    private Integer f_simplehand_id;    //实体表读数单ID
    /**
     * Numeric fields are boxed types and may be null, so unboxing one in arithmetic throws
     * NullPointerException.
     */
    private Double f_input_gas;         //最终输入读数（上月余气量）
    private Double f_balance_gas;       //本月剩余气量
    private Double f_balance_amount;    //本月剩余金额
    private Double f_oughtamount;       //本月应缴费金额（根据气量计算）
    private Double f_oughtfee;          //本月应缴费金额（根据读数计算）
    private Double f_balance;           //读数余额
    private Double f_curbalance;        //当前购气余额
    private Double f_tablebase;         //记录读数（本次输入读数）
    private Double f_last_tablebase;    //上次读数
    private Double f_totaluse_fee;      //累计用气量
    private Double f_totalcharge_fee;   //累计购气量
    private String f_inputtor;          //录入人
    private String f_whether_pay;       //是否收费
    private String f_hand_date;         //手工抄表时间
    private String f_input_date;        //修改时间
    private Integer f_price_id;         //气价ID
    private Integer f_stairprice_id;    //阶梯ID
    private String f_user_name;         //客户名称
    private String f_gasproperties;     //用气性质
    private String f_user_type;         //用户类型
    private String f_meter_classify;    //表分类
    private Integer f_userinfo_id;      //表计档案ID
    private String f_userinfo_code;     //表身号
    private String f_address;           //表地址
    private Integer f_meternumber;      //表编号
    private String f_meter_state;       //表状态
    private String f_accounts_state;    //帐户状态
    private String f_hand_state;        //上次表状态
    private Integer f_user_id;          //用户id
    private Integer f_userfiles_id;     //用户档案id
    private String f_meter_brand;       //表品牌
    private String f_filiale;           //分公司
    private String f_filialeid;         //分公司ID
    private String f_filialeids;        //分公司IDS
    private String f_outlets;           //供气网点id
    private String f_orgstr;            //组织机构串
    private String f_orgid;             //组织机构id
    private String f_depid;             //部门id
    private String f_orgname;           //组织机构名称
    private String f_depname;           //抄表片区名称

    public static class Builder {
        private final SettlementHandPlanEntity entity;
        public Builder(JSONObject handPlan) {
            // The cast relies on toParse returning an instance of the class it is given; otherwise
            // a ClassCastException is thrown here.
            this.entity = (SettlementHandPlanEntity)JsonHelper.toParse(handPlan,SettlementHandPlanEntity.class);
        }
        /**
         * No validation or copying happens here, so each call returns the same instance.
         */
        public SettlementHandPlanEntity build(){return entity;}
    }

}
