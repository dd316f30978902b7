/*
 * Holds one meter's recharge data: customer, meter and card identifiers, paid amounts and totals,
 * settlement and sale types, and stair settings with their dates. Lombok adds accessors, and its
 * equals and hashCode also use the parent's fields. Outside code gets instances through the nested
 * Builder, which converts a JSONObject with JsonHelper.toParse.
 */
package com.telvalia.webmeter.common.dto;

import com.telvalia.util.JsonHelper;
import com.telvalia.webmeter.common.utils.DataDeserializerBigDecimal;
import com.telvalia.webmeter.common.utils.SerializerBigDecimal;
import com.telvalia.webmeter.enums.business.SaleTypeEnum;
import com.telvalia.webmeter.enums.business.SettlementTypeEnum;
import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.math.BigDecimal;
import java.util.Date;

import lombok.AccessLevel;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import org.json.JSONObject;
import org.springframework.format.annotation.DateTimeFormat;

@Data
@EqualsAndHashCode(callSuper = true)
@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class GetRechargeDataDto extends GetInstructMetaDataDto{

    private String id; //id

    private String f_old_sell_id; //id

    private String userId; //用户id

    private String f_user_id;   //客户号
    private String f_meternumber;   //表号
    private String f_card_id;   //卡号

    /**
     * All four BigDecimal amounts use the same custom serializer and deserializer, so any change
     * to their JSON form belongs in those classes.
     */
    @JsonDeserialize(using = DataDeserializerBigDecimal.class)
    @JsonSerialize(using = SerializerBigDecimal.class)
    private BigDecimal payValue;   //购气量、金额
    @JsonDeserialize(using = DataDeserializerBigDecimal.class)
    @JsonSerialize(using = SerializerBigDecimal.class)
    private BigDecimal payGasValue;
    private Integer f_times;   //表计次
    @JsonDeserialize(using = DataDeserializerBigDecimal.class)
    @JsonSerialize(using = SerializerBigDecimal.class)
    private BigDecimal total;  //充值总量
    @JsonDeserialize(using = DataDeserializerBigDecimal.class)
    @JsonSerialize(using = SerializerBigDecimal.class)
    private BigDecimal totalGas;   //充值总金额

    private SettlementTypeEnum f_collection_type;  //卡表模式 0:金额 1:气量
    private String f_meter_style; //表类型

    private SaleTypeEnum type;  //售气类型

    private Integer stairid; //阶梯变量
    private Integer f_stairmonths;  //阶梯月数
    /**
     * Both dates use the yyyy-MM-dd HH:mm:ss pattern, and their JSON form is fixed to GMT+8
     * whatever the server's time zone.
     */
    @DateTimeFormat(pattern="yyyy-MM-dd HH:mm:ss")
    @JsonFormat(pattern="yyyy-MM-dd HH:mm:ss", timezone="GMT+8")
    private Date start_date;  //阶梯起始时间

    //最近一次充值时间
    @DateTimeFormat(pattern="yyyy-MM-dd HH:mm:ss")
    @JsonFormat(pattern="yyyy-MM-dd HH:mm:ss", timezone="GMT+8")
    private Date f_perform_date;

    public static class Builder {
        private final GetRechargeDataDto dto;

        public Builder(JSONObject getRechargeData) {
            // The cast throws ClassCastException if toParse returns anything other than this type.
            this.dto = (GetRechargeDataDto) JsonHelper.toParse(getRechargeData,GetRechargeDataDto.class);
        }

        /**
         * Every call returns the same instance.
         */
        public GetRechargeDataDto build() {
            return dto;
        }
    }
}
