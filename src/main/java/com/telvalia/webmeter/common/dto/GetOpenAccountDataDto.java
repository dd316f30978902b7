/*
 * Holds the data for opening a meter account on top of the parent class's instruction metadata:
 * user and meter identifiers, settlement and sale types, step settings, billing start and IoT
 * docking options. Instances come only from the nested Builder, which fills them from a
 * JSONObject.
 */
package com.telvalia.webmeter.common.dto;

import com.telvalia.util.JsonHelper;
import com.telvalia.webmeter.enums.business.IOTDockingModeEnum;
import com.telvalia.webmeter.enums.business.SaleTypeEnum;
import com.telvalia.webmeter.enums.business.SettlementTypeEnum;
import com.telvalia.webmeter.enums.business.TelecomDockingModeEnum;
import com.fasterxml.jackson.annotation.JsonFormat;

import java.util.Date;

import lombok.Data;
import lombok.EqualsAndHashCode;
import org.json.JSONObject;
import org.springframework.format.annotation.DateTimeFormat;

/**
 * equals and hashCode also compare inherited fields, so matching fields here with different parent
 * metadata are unequal.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class GetOpenAccountDataDto extends GetInstructMetaDataDto {

  /**
   * 用户Id
   */
  private String userId;
  /**
   * 用户号
   */
  private String f_user_id;
  /**
   * 表号
   */
  private String f_meternumber;
  /**
   * 用户名
   */
  private String f_user_name;
  /**
   * 用户所选结算方式
   *
   * @see com.telvalia.webmeter.enums.business.SettlementTypeEnum
   */
  private SettlementTypeEnum f_collection_type;
  /**
   * 电话号码
   */
  private String f_user_phone;
  /**
   * 用户地址
   */
  private String f_address;
  /**
   * 国标号
   */
  private String f_card_id;
  /**
   * 表型
   */
  private String f_meter_style;
  /**
   * 阶梯表使用的阶梯月份
   */
  private Integer f_stairmonths;
  /**
   * 计费开始时间
   */
  @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss")
  @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone = "GMT+8")
  private Date start_date;
  /**
   * 阶梯Id
   */
  private Integer stairid;
  /**
   * imei号
   */
  private String f_imei;
  /**
   * iot 对接类型(new 新平台, iec 电信平台)
   *
   * @see IOTDockingModeEnum
   */
  private IOTDockingModeEnum f_iot_type;
  /**
   * 设备类型(电信对接方式为电信与市政对接中需要)
   *
   * @see TelecomDockingModeEnum
   */
  private TelecomDockingModeEnum f_terminal_id;
  /**
   * 表端SabId
   */
  private String sellid;
  /**
   * 业务类型
   *
   * @see com.telvalia.webmeter.enums.business.SaleTypeEnum
   */
  private SaleTypeEnum type;

  /**
   * Private, so other classes cannot call new; the nested Builder is the way to get an instance.
   */
  private GetOpenAccountDataDto() {
  }

  public static class Builder {
    private final GetOpenAccountDataDto dto;

    public Builder(JSONObject getOpenAccountData) {
      // Parsing happens in the constructor, so the builder holds the finished object from the
      // start.
      dto = JsonHelper.toParse(getOpenAccountData, GetOpenAccountDataDto.class);
    }

    /**
     * Each call returns the same held instance, not a copy.
     */
    public GetOpenAccountDataDto build() {
      return dto;
    }

  }

}
