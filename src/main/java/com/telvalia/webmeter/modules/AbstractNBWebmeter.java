/*
 * Builds and executes NB-IoT meter instructions: the save steps copy the device identity and IoT
 * platform choice from an open-account or change-meter DTO into a context object extending
 * SaveInstructResult. The change-meter run step parses that context back from the instruction's
 * JSON content and deregisters the old device on the telecom or OneNET platform named by the
 * instruction. For telecom, the saved AEP flag is pushed into IotCommonTools before the cancel
 * call, and a platform failure surfaces as a RuntimeException.
 */
package com.telvalia.webmeter.modules;

import com.telvalia.util.JsonHelper;
import com.telvalia.webmeter.common.dto.GetChangeMeterDataDto;
import com.telvalia.webmeter.common.dto.GetOpenAccountDataDto;
import com.telvalia.webmeter.common.template.pour.RunTemplatePour;
import com.telvalia.webmeter.common.template.pour.SaveTemplatePour;
import com.telvalia.webmeter.common.template.pour.result.SaveInstructResult;
import com.telvalia.webmeter.enums.business.IOTDockingModeEnum;
import com.telvalia.webmeter.enums.business.TelecomDockingModeEnum;
import com.telvalia.webmeter.tools.iot.DeviceManagementTools;
import com.telvalia.webmeter.tools.iot.IotCommonTools;
import com.telvalia.webmeter.tools.iot.onenet.OnenetRestTools;

import java.io.IOException;
import java.util.Optional;

import org.json.JSONObject;

public abstract class AbstractNBWebmeter implements AbstractWebmeter {
	/**
	 * 新装指令上下文
	 */
	static class OpenAccountParams extends SaveInstructResult {
		/**
		 * NB-IOT设备IMEI号
		 */
		String imei;

		/**
		 * 接入类型
		 */
		IOTDockingModeEnum iotType;

		/**
		 * 是否为安普平台
		 */
		TelecomDockingModeEnum isAep;
	}

	/**
	 * 换表指令上下文
	 */
	static class ChangeMeterParams extends SaveInstructResult {
		/**
		 * 设备号(NB安普或者oneNet)
		 */
		String deviceId;

		/**
		 * 物联网平台选择
		 */
		IOTDockingModeEnum iotType;

		/**
		 * 是否为安普平台
		 */
		TelecomDockingModeEnum isAep;
	}

	@Override
	public SaveTemplatePour saveOpenAccount() {
		return (dto) -> {
			// The incoming DTO must be a GetOpenAccountDataDto; any other type fails with
			// ClassCastException.
			GetOpenAccountDataDto myDto = (GetOpenAccountDataDto) dto;
			OpenAccountParams result = new OpenAccountParams();
			result.imei = myDto.getF_imei();
			result.iotType = myDto.getF_iot_type();
			// The AEP flag comes from the terminal-id getter, which yields a
			// TelecomDockingModeEnum.
			result.isAep = myDto.getF_terminal_id();
			return result;
		};
	}

	@Override
	public SaveTemplatePour saveChangeMeter() {
		return (dto) -> {
			GetChangeMeterDataDto myDto = (GetChangeMeterDataDto) dto;
			ChangeMeterParams result = new ChangeMeterParams();
			result.deviceId = myDto.getF_device_id();
			result.iotType = myDto.getF_iot_type();
			result.isAep = myDto.getF_terminal_id();
			return result;
		};
	}

	@Override
	public RunTemplatePour runOpenAccount() {
		return null;
	}

	@Override
	public RunTemplatePour runChangeMeter() {
		return (getInstructDto, templatePourExtraParams) -> {
			// Field names in the stored JSON must match ChangeMeterParams so the parse restores
			// the deviceId and isAep written by the save step.
			ChangeMeterParams content = (ChangeMeterParams) JsonHelper.toParse(new JSONObject(getInstructDto.getF_instruct_content()), ChangeMeterParams.class);
			// With no device id nothing is deregistered and the step just returns null.
			if (Optional.ofNullable(content.deviceId).isPresent()) {
				// The platform comes from the instruction DTO, not from the iotType saved in the
				// content.
				IOTDockingModeEnum dockingModeEnum = getInstructDto.getF_iot_type();
				if (dockingModeEnum == IOTDockingModeEnum.TELECOM) { // 如果为电信物联平台
					// Set first so the cancel call runs in the AEP mode saved with the
					// instruction; isAep must be non-null here.
					IotCommonTools.setIsAep(content.isAep.getValue());
					try {
						DeviceManagementTools.cancelDevice(content.deviceId);
					} catch (IOException e) {
						// 注销失败时指令不能按完成处理
						throw new RuntimeException("电信平台注销设备失败：" + content.deviceId, e);
					}
				} else if (dockingModeEnum == IOTDockingModeEnum.ONENET) { // 如果为移动物联网平台
					// The OneNET reply's errno value is read; errno 3 is treated as the device not
					// existing, and any other nonzero errno fails the instruction.
					int result = OnenetRestTools.deleteDevice(content.deviceId).getInt("errno");
					if (result == 3) {
						result = 0;
						String s = "设备不存在";
					}
					if (result != 0) {
						throw new RuntimeException("移动平台删除设备失败：" + content.deviceId + "，errno：" + result);
					}
				}
			}
			// Returns null once the device is deregistered; a failure throws instead.
			return null;
		};
	}
}
