/*
 * Settles one meter reading for a user. It loads the user file, user info and gas brand rows, and
 * works out gas usage from the current and previous readings. The usage is priced through the
 * logic service, then it writes a hand plan, one charge price row per price tier, an optional
 * selling record, the updated user file and, for Vue_V1, the user balance. settlement drives the
 * whole flow: it calls gasFeeCalculate for pricing, toSqlLiteral to escape values in the
 * hand-built SQL, and updateUserFiles last. The class is transactional with rollback for any
 * Exception.
 */
package com.telvalia.webmeter.common.basic.manage;

import com.af.plugins.CommonTools;
import com.af.plugins.DateTools;
import com.af.plugins.JsonTools;
import com.telvalia.entity.EntityServer;
import com.telvalia.logic.LogicServer;
import com.telvalia.sql.SqlServer;
import com.telvalia.webmeter.enums.DataSourceTypeEnum;
import com.telvalia.webmeter.enums.SaleVersionEnum;
import com.telvalia.webmeter.tools.CompatTools;
import com.telvalia.webmeter.tools.WebMeterInfo;

import java.math.BigDecimal;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * 结算
 */
@Transactional(rollbackFor = Exception.class)
@Component
public class SettlementManage {

    private static final Logger LOGGER = LoggerFactory.getLogger(SettlementManage.class);

    /**
     * 存储服务器
     */
    @Autowired
    private EntityServer entityServer;
    /**
     * 逻辑服务器
     */
    @Autowired
    private LogicServer logicServer;
    /**
     * sql对象
     */
    @Autowired
    private SqlServer sqlServer;

    /**
     * Requires userId, f_hand_date and f_tablebase in params; the strict getters throw if a key is
     * missing. The result holds what gasFeeCalculate returns (chargenum, chargeprice, priceId)
     * plus the balance before and after, the saved meter base under useGas, the two mode flags and
     * the stored total fee.
     */
    public JSONObject settlement(JSONObject params) throws Exception {
        JSONObject result = new JSONObject();

        // These three flags default to false. isFirstIgnore zeroes usage on the first report.
        // enableDaySettlement may skip the hand plan for a same-day reading. disSaveSell
        // suppresses the Vue_V1 selling record.
        boolean isFirstIgnore = params.optBoolean("isFirstIgnore", false);
        boolean enableDaySettlement = params.optBoolean("enableDaySettlement", false);
        boolean disSaveSell = params.optBoolean("disSaveSell", false);

        // 查询出需要过账的表
        SaleVersionEnum saleVersion = WebMeterInfo.getSaleNameEnum();
        String userId = String.valueOf(params.get("userId"));
        String condition = CompatTools.getBasicCondition(userId);
        // getJSONObject(0) throws if no user file matches the condition, so an unknown user stops
        // the settlement before anything is written.
        JSONObject userFiles = sqlServer.query("webmeterGetBaseData", new JSONObject()
                .put("items", "*")
                .put("tableName", "t_userfiles")
                .put("condition", condition)).getJSONObject(0);
        // 表号
        String meterNumber = String.valueOf(userFiles.get("f_meternumber"));
        String userInfoId = String.valueOf(userFiles.get("f_userinfo_id"));
        // 用户档案
        String queryUserItems;
        // Vue_V2 and Vue_V3 read user type, gas properties and address from the user file or the
        // address table, so only display fields are fetched from user info. Other versions fetch
        // those fields here as well.
        switch (saleVersion) {
            case Vue_V3:
            case Vue_V2:
                queryUserItems = "f_user_name,f_userinfo_code,f_people_num";
        		break;
            default:
                queryUserItems = "version,f_balance,f_user_type,f_gasproperties,f_user_name,f_userinfo_code,f_people_num,f_price_id,f_address";
        		break;
        }
        JSONObject userInfo = sqlServer.query("webmeterGetBaseData", new JSONObject()
                .put("items", queryUserItems)
                .put("tableName", "t_userinfo")
                .put("condition", "f_userinfo_id = '" + userInfoId + "'")).getJSONObject(0);
        // 气表品牌
        String gasBrandId = String.valueOf(userFiles.get("f_gasbrand_id"));
        JSONObject gasBrand = sqlServer.query("webmeterGetBaseData", new JSONObject()
                .put("items", "f_meter_brand,f_meter_type")
                .put("tableName", "t_gasbrand")
                .put("condition", "id = '" + gasBrandId + "'")).getJSONObject(0);

        LOGGER.info("结算追溯：表号{}开始进行结算", meterNumber);

        // f_meter_balance 表端返回的余额
        // 物联网表通过此字段获取余额，抄表系统自己余额
        double meterBalance = params.optDouble("f_meter_balance", 0);
        LOGGER.info("结算追溯：表端或抄表系统返回的余额：{}", meterBalance);

        // 更新抄表总数
        int uploadTimes = userFiles.optInt("f_meteread_number", 0) + 1;

        // 抄表时间
        String handDate = params.getString("f_hand_date");

        // 采用的价格id
        int priceId = userFiles.optInt("f_price_id", 0);
        // A non-zero price on the user file wins. For Vue_V2/Vue_V3 the user info query does not
        // select f_price_id, so there the fallback yields 0.
        if (priceId == 0) {
            priceId = userInfo.optInt("f_price_id", 0);
        }

        // 根据编译版本获取信息
        String userType, gasProperties, address;
        switch (saleVersion) {
            case Vue_V3:
            case Vue_V2:
                userType = userFiles.getString("f_user_type");
                gasProperties = userFiles.getString("f_gasproperties");
                // Without an address id, the address is taken from user info. In Vue_V2/Vue_V3
                // that query did not select f_address, so the default text is used.
                if(!userFiles.has("f_useraddress_id")) {
                	address = userInfo.optString("f_address", "地址信息不存在");
                	break;
                }
                JSONArray addressList = sqlServer.query("webmeterGetBaseData", new JSONObject()
                        .put("items", "f_address")
                        .put("tableName", "t_user_address")
                        .put("condition", "id = '" + userFiles.get("f_useraddress_id") + "'"));
                // No matching address row gives one placeholder text. A row with no address value
                // gives the other.
                if (addressList.length() > 0) {
                    address = addressList.getJSONObject(0).optString("f_address", "地址信息为空");
                } else {
                    address = "地址信息不存在";
                }
                break;
            default:
                userType = userInfo.getString("f_user_type");
                gasProperties = userInfo.getString("f_gasproperties");
                address = userInfo.getString("f_address");
                break;
        }

        // 表本次度数
        double tableBase = params.getDouble("f_tablebase");
        // 表上一次度数(f_last_tablebase与f_meter_base区别：f_meter_base会被更新；f_last_tablebase不会被更新)
        double lastTableBase = params.optDouble("f_last_tablebase", userFiles.optDouble("f_meter_base", 0));

        LOGGER.info("结算追溯：本次抄表底数：{},上次抄表底数：{}", tableBase, lastTableBase);

        double balanceValue;
        // Only Vue_V1 reads the balance from the user info. Every other version keeps it on the user
        // file.
        if (saleVersion != SaleVersionEnum.Vue_V1) {
            // 优化云版本查询余额
            balanceValue = userFiles.optDouble("f_balance_amount", 0);
        } else {
            // 查询余额
            balanceValue = userInfo.optDouble("f_balance", 0);
        }

        // 计算用气量
        Double realUseGas = null;

        // 是否保存抄表计划
        boolean isSaveHandPlan = true;

        // ### 业务功能处理过程 ###
        // 判断是否为日结算模式 分为-普通日结算模式:当天抄过表不会重复计算，物联网表不计算
        if (enableDaySettlement) {
            // Start of the current day, used as the reference for the last reading date.
            String beginDay = DateTools.getNow("yyyy-MM-dd 00:00:00");
            boolean isHasToDayHandPlan;
            if (userFiles.has("f_meteread_date")) {
            	// The result of comparing the stored last reading date with the start of today
            	// decides whether a reading already exists for today. A file with no reading date
            	// never counts.
            	isHasToDayHandPlan = DateTools.compareDate(userFiles.getString("f_meteread_date"), beginDay);
            } else {
            	isHasToDayHandPlan = false;
            }
            // isForceDaySettlement = 1 forces this branch as well. Usage becomes 0 and no hand
            // plan or charge rows are written. tableBase is reset so the stored meter base does
            // not advance, but the user file is still updated below.
            if (isHasToDayHandPlan || params.optInt("isForceDaySettlement", 0) == 1) {
                LOGGER.info("结算追溯：进入日结算模式");
                // 用气量设置为0
                realUseGas = 0D;
        		isSaveHandPlan = false;
                // 底数设置为上一次
                tableBase = lastTableBase;
            }
        }
        // 是否为首次上报
        if (isFirstIgnore && userFiles.opt("f_meteread_date") == null) {
            LOGGER.info("结算追溯：进入首次上报忽略结算模式");
            // 用气量设置为0
            realUseGas = 0D;
            // 判断是否强制设置上一次底数为本次底数
            if (params.optBoolean("isCoverLastTableBase", false)) {
                // Moving the previous reading up to the current one makes the saved plan show no
                // consumption, and later readings are measured from here.
                lastTableBase = tableBase;
            }
        }

        // 计算用气量
        if (realUseGas == null) {
            // Reached only when neither mode zeroed the usage. Example: current 120.5, previous
            // 100 gives 20.5.
            realUseGas = CommonTools.sub(tableBase, lastTableBase).doubleValue();
        }

        double useGas = realUseGas;
        // Only the clamped value is priced. A reading of 95 after 100 gives realUseGas -5 but
        // prices 0. The signed value is still stored as f_oughtamount and decides the meter base
        // reset further down.
        if (useGas < 0) {
            useGas = 0;
        }
        LOGGER.info("结算追溯：实际用气量:{},调整负数后的用气量:{}", realUseGas, useGas);

        // 结算抄表 result = chargenum:费用,chargeprice:费用明细,priceId:使用价格
        JsonTools.addJSON(result, gasFeeCalculate(useGas, priceId, userFiles, userInfo.opt("f_people_num"), handDate));
        LOGGER.info("结算追溯：结算后汇总信息:{}", result);
        double chargeNum = result.getDouble("chargenum");

        // 计算本次结算后剩余余额
        BigDecimal curBalance = CommonTools.sub(balanceValue, chargeNum);

        LOGGER.info("结算追溯：结算后剩余金额:{}", curBalance);

        // 用气总量金额
        double useGasAmount = BigDecimal.valueOf(userFiles.optDouble("f_total_usegas_amount", 0D)).add(BigDecimal.valueOf(chargeNum)).doubleValue();

        // ### 保存抄表计划 ###
        if (isSaveHandPlan) {
            String meterState;
            String chargeState;
            // A reading below the previous one marks the plan unread. Its charge rows are saved
            // with the invalid state, even though the priced usage was clamped to 0.
            if (tableBase < lastTableBase) {
                // 表具状态-未抄表
                meterState = "未抄表";
                // 计费状态-无效
                chargeState = "无效";
            } else {
                // 表具状态-已抄表
                meterState = "已抄表";
                // 计费状态-有效
                chargeState = "有效";
            }

            JSONObject handPlan = new JSONObject();
            // 简易抄表计划关联键
            handPlan.put("f_meteread_id", params.opt("f_meteread_id"));
            handPlan.put("f_simplehand_id", params.opt("f_simplehand_id"));

            handPlan.put("f_input_gas", userFiles.opt("f_input_gas"));
            handPlan.put("f_balance_gas", userFiles.opt("f_balance_gas"));
            handPlan.put("f_balance_amount", curBalance);
            handPlan.put("f_oughtamount", realUseGas);
            handPlan.put("f_oughtfee", chargeNum);
            handPlan.put("f_balance", balanceValue);
            handPlan.put("f_curbalance", curBalance);
            handPlan.put("f_tablebase", tableBase);
            handPlan.put("f_last_tablebase", lastTableBase);
            handPlan.put("f_totaluse_fee", useGasAmount);
            handPlan.put("f_totalcharge_fee", userFiles.opt("f_total_fee"));
            handPlan.put("f_inputtor", "抄表系统");
            handPlan.put("f_whether_pay", "是");
            handPlan.put("f_hand_date", handDate);
            handPlan.put("f_input_date", DateTools.getNow2());
            handPlan.put("f_price_id", priceId);
            handPlan.put("f_stairprice_id", result.get("priceId"));
            handPlan.put("f_user_name", userInfo.opt("f_user_name"));
            handPlan.put("f_user_type", userType);
            handPlan.put("f_gasproperties", gasProperties);
            handPlan.put("f_user_type", userType);
            handPlan.put("f_meter_classify", "物联网表");
            handPlan.put("f_userinfo_id", userFiles.opt("f_userinfo_id"));
            handPlan.put("f_userinfo_code", userInfo.opt("f_userinfo_code"));
            handPlan.put("f_address", address);
            handPlan.put("f_meternumber", userFiles.opt("f_meternumber"));
            handPlan.put("f_meter_state", meterState);
            handPlan.put("f_accounts_state", "自动下账");
            handPlan.put("f_hand_state", "有效");
            handPlan.put("f_user_id", userFiles.opt("f_user_id"));
            handPlan.put("f_userfiles_id", userFiles.opt("f_userfiles_id"));
            handPlan.put("f_meter_brand", gasBrand.opt("f_meter_brand"));
            // 部门数据
            handPlan.put("f_filiale", userFiles.opt("f_filiale"));
            handPlan.put("f_filialeids", userFiles.opt("f_filialeids"));
            handPlan.put("f_outlets", userFiles.opt("f_outlets"));
            handPlan.put("f_orgstr", userFiles.opt("f_orgstr"));
            handPlan.put("f_orgid", userFiles.opt("f_orgid"));
            handPlan.put("f_depid", userFiles.opt("f_depid"));
            handPlan.put("f_orgname", userFiles.opt("f_orgname"));
            handPlan.put("f_depname", userFiles.opt("f_depname"));

            // 存储抄表计划
            int handPlanId = new JSONObject(entityServer.partialSave("t_handplan", handPlan)).getInt("id");

            // ### 保存收费价格记录 ###
            String chargeType = saleVersion == SaleVersionEnum.Vue_V3 ? "f_type" : "f_charge_type";
            String addChargePriceSql;
            String handDateSql;
            DataSourceTypeEnum dataSource = WebMeterInfo.getDataSourceTypeEnum();
            // On Oracle the id comes from a sequence and the date text is converted with to_date.
            // Other databases generate the id themselves and receive the date as a plain quoted
            // string.
            if (dataSource == DataSourceTypeEnum.ORACLE) {
                // oracle数据库
                addChargePriceSql = "INSERT INTO t_chargeprice(id,f_user_id,f_userfiles_id,f_hand_id," +
                        "f_price_name,f_price,f_gas,f_money," + chargeType + ",f_state,f_operate_date)\n" +
                        "            values (SEQ_CHARGEPRICE_ID.nextval,";
                handDateSql = "to_date('" + toSqlLiteral(handDate) + "','yyyy-MM-dd HH24:mi:ss')";
            } else {
                // 通用数据库
                addChargePriceSql = "INSERT INTO t_chargeprice(f_user_id,f_userfiles_id,f_hand_id," +
                        "f_price_name,f_price,f_gas,f_money," + chargeType + ",f_state,f_operate_date)\n" +
                        "            values (";
                handDateSql = "'" + toSqlLiteral(handDate) + "'";
            }
            // Writes one row per price item returned by the fee calculation. An empty chargeprice
            // array writes nothing.
            result.getJSONArray("chargeprice").forEach(item -> {
                JSONObject itemObject = (JSONObject) item;
                // The placeholder order must match the column list: user id, user file id from
                // userId, hand plan id, price name, price, gas, money, fixed charge type, state,
                // date. Every value that comes from data passes through toSqlLiteral.
                String sql = String.format("%s '%s','%s','%s','%s','%s','%s','%s','抄表划价','%s',%s)",
                        addChargePriceSql,
                        toSqlLiteral(userFiles.get("f_user_id")),
                        toSqlLiteral(userId),
                        handPlanId,
                        toSqlLiteral(itemObject.get("f_price_name")),
                        toSqlLiteral(itemObject.get("f_price")),
                        toSqlLiteral(itemObject.get("f_gas")),
                        toSqlLiteral(itemObject.get("f_money")),
                        chargeState,
                        handDateSql
                );
                sqlServer.runSQL(sql);
            });

            // V1版本需要增加售气记录及更新余额
            if (saleVersion == SaleVersionEnum.Vue_V1 && !disSaveSell) {
                // ### 增加售气记录 ###
                JSONObject sellGas = new JSONObject();
                sellGas.put("f_balance", balanceValue);
                sellGas.put("f_curbalance", curBalance);
                sellGas.put("f_tablebase", tableBase);
                sellGas.put("f_last_tablebase", lastTableBase);
                sellGas.put("f_meter_type", gasBrand.opt("f_meter_type"));
                sellGas.put("f_preamount", chargeNum);
                // Records the clamped usage, while the hand plan keeps the signed realUseGas.
                sellGas.put("f_pregas", useGas);
                sellGas.put("f_payment", "现金缴费");
                sellGas.put("f_price_id", priceId);
                sellGas.put("f_stairprice_id", result.get("priceId"));
                sellGas.put("f_user_id", userFiles.opt("f_user_id"));
                sellGas.put("f_userfiles_id", userFiles.opt("f_userfiles_id"));
                sellGas.put("f_userinfo_id", userFiles.opt("f_userinfo_id"));
                sellGas.put("f_user_name", userInfo.opt("f_user_name"));
                sellGas.put("f_user_type", userType);
                sellGas.put("f_gasproperties", gasProperties);
                sellGas.put("f_meter_classify", "物联网表");
                sellGas.put("userinfo", userInfoId);
                sellGas.put("f_address", address);
                sellGas.put("f_meter_brand", gasBrand.opt("f_meter_brand"));
                sellGas.put("f_meternumber", meterNumber);
                sellGas.put("f_collection", 0);
                sellGas.put("f_delaypay", 0);
                sellGas.put("f_surplus_gas", 0);
                sellGas.put("f_haircut_gas", 0);
                sellGas.put("f_operator", "抄表系统");
                sellGas.put("f_charge_type", "自动下账");
                sellGas.put("f_charge_state", "有效");
                sellGas.put("f_operat_type", "自动下账");
                sellGas.put("f_describe", "用户 :" + userInfo.get("f_user_name") + "进行物联网表收费,自动下账");
                sellGas.put("f_state", "有效");
                sellGas.put("f_delaypay", 0);
                // 部门数据
                sellGas.put("f_filiale", userFiles.opt("f_filiale"));
                sellGas.put("f_filialeids", userFiles.opt("f_filialeids"));
                sellGas.put("f_outlets", userFiles.opt("f_outlets"));
                sellGas.put("f_orgstr", userFiles.opt("f_orgstr"));
                sellGas.put("f_orgid", userFiles.opt("f_orgid"));
                sellGas.put("f_depid", userFiles.opt("f_depid"));
                sellGas.put("f_orgname", userFiles.opt("f_orgname"));
                sellGas.put("f_depname", userFiles.opt("f_depname"));
                int sellGasId = new JSONObject(entityServer.partialSave("t_sellinggas", sellGas)).getInt("id");

                sqlServer.run("UPDATE t_handplan SET f_sell_id = '" + sellGasId + "' WHERE id = '" + handPlanId + "'");
                sqlServer.run("UPDATE t_chargeprice SET f_charge_id = '" + sellGasId + "' WHERE f_hand_id = '" + handPlanId + "'");
            }
        }

        // 抄表底数小于上一次抄表底数不进行更新
        if (realUseGas < 0) {
            tableBase = lastTableBase;
        }
        // 更新档案信息
        updateUserFiles(userFiles, tableBase, curBalance, uploadTimes, params, handDate, useGasAmount);

        // Only Vue_V1 keeps the balance on user info, so it is saved there too, with the version
        // read earlier.
        if (saleVersion == SaleVersionEnum.Vue_V1) {
            // 更新用户余额信息
            JSONObject userInfoData = new JSONObject();
            userInfoData.put("version", userInfo.get("version"));
            userInfoData.put("f_userinfo_id", userFiles.getString("f_userinfo_id"));
            userInfoData.put("f_balance", curBalance);
            entityServer.partialSave("t_userinfo", userInfoData);
        }

        // 返回结算后数据
        result.put("lastBalance", balanceValue);
        // balance用于计算余额报警使用
        result.put("balance", curBalance);
        // 用于判断上报度数是否小于或等于上一次底数，如果小于等于则报表端度数不变
        result.put("useGas", tableBase);
        // 是否为日结算模式
        result.put("daySettlementIgnore", enableDaySettlement ? 1 : 0);
        // 是否为首次上报
        result.put("firstIgnore", isFirstIgnore ? 1 : 0);
        // 返回档案中累计金额，用于同步缴费金额
        result.put("totalFee", userFiles.opt("f_total_fee"));
        // In day settlement the hand plan is skipped, but the charge from gasFeeCalculate is still
        // deducted from the balance and returned.
        return result;
    }

    /**
     * 转换为SQL字符串字面量内容（单引号转义）
     */
    private static String toSqlLiteral(Object value) {
        // Doubles every single quote so the value fits inside a quoted SQL literal: O'Neil becomes
        // O''Neil. A null value becomes the text null.
        return String.valueOf(value).replace("'", "''");
    }

    /**
     * 更新用户档案数据
     */
    private void updateUserFiles(JSONObject userFiles, double tableBase, BigDecimal curBalance, int uploadTimes,
                                 JSONObject params, String handDate, double useGasAmount) throws Exception {

        // ### 更新档案信息 ###
        JSONObject userFilesData = new JSONObject();
        // The version read with the file is sent back with the update, with the cumulative usage
        // amount that includes this charge.
        userFilesData.put("version", userFiles.get("version"));
        // get throws if the user file has no f_user_id, while the other copied keys use opt and
        // may be absent.
        userFilesData.put("f_user_id", userFiles.get("f_user_id"));
        userFilesData.put("f_userfiles_id", userFiles.opt("f_userfiles_id"));
        userFilesData.put("f_meter_base", tableBase);
        userFilesData.put("f_balance_amount", curBalance);
        userFilesData.put("f_meteread_number", uploadTimes);

        // 最新简易抄表和物联网抄表编号
        userFilesData.put("f_meteread_maxid", params.opt("f_meteread_maxid"));
        // 抄表计划关联父键-简易抄表计划id
        userFilesData.put("f_simplehand_maxid", params.opt("f_simplehand_id"));
        // The reading date saved here comes from f_insert_date, not the hand date. The next call
        // uses it for the first-report and same-day checks.
        userFilesData.put("f_meteread_date", params.opt("f_insert_date"));
        userFilesData.put("f_hand_date", handDate);
        // 用气量总额
        userFilesData.put("f_total_usegas_amount", useGasAmount);
        entityServer.partialSave("t_userfiles", userFilesData);
    }

    /**
     * 调用计算费用 返回计算结果，包括结算费用和结算用气量
     */
    public JSONObject gasFeeCalculate(Object value, Object priceId, JSONObject userFiles, Object peopleNum,
                                      String handDate) {
        // Packs the user file ids, price and open date into a model object and runs the
        // gasfeeCalculate logic. The returned value is cast to JSONObject, so any other return
        // type throws ClassCastException.
        JSONObject params = new JSONObject();
        JSONObject model = new JSONObject();
        model.put("f_price_id", priceId);
        model.put("f_userinfo_id", userFiles.get("f_userinfo_id"));
        model.put("f_user_id", userFiles.get("f_user_id"));
        // 关联用户档案 id
        model.put("userId", userFiles.get(CompatTools.getUserFilesId()));
        // 开户日期
        model.put("f_open_date", userFiles.opt("f_open_date"));
        params.put("model", model);
        // 是否是气量 0 否
        params.put("isGasValue", 0);
        // 气量或金额
        params.put("value", value);
        // 人口数
        params.put("f_people_num", peopleNum);
        params.put("f_filialeid", userFiles.opt("f_filialeid"));
        params.put("f_orgid", userFiles.opt("f_orgid"));
        params.put("f_filiale", userFiles.opt("f_filiale"));
        params.put("f_filialeids", userFiles.opt("f_filialeids"));
        // 抄表时间
        params.put("f_hand_date", handDate);
        return (JSONObject) logicServer.run("gasfeeCalculate", params);
    }

}
