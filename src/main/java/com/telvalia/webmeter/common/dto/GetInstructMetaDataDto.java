package com.telvalia.webmeter.common.dto;

/**
 * @className: GetInstructMetaDataDto
 * @description: 指令元数据抽象dto
 */
public abstract class GetInstructMetaDataDto {

}
