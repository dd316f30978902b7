package com.telvalia.webmeter.enums;

/**
 * @description: IOT构建类型
 */
public enum IOTBusinessTypeEnum {

    /**
     * 授权信息
     */
    AUTH,
    /**
     * 更新授权
     */
    REFRESH_AUTH,
    /**
     * 创建设备
     */
    CREATE_DEVICE,
    /**
     * 修改设备
     */
    MODIFY_DEVICE,
    /**
     * 删除设备
     */
    REMOVE_DEVICE,
    /**
     * 下发命令
     */
    SEND_COMMAND,
    /**
     * 订阅
     */
    SUBSCRIPTIONS,
    /**
     * 删除所有订阅
     */
    DELETE_ALL_SUBSCRIPTIONS

}
