/*
 * Maps an instruction name to a full instruction string: it looks the name up in a JSON mapping
 * loaded once when the class loads, then prefixes the device module name.
 */
package com.telvalia.webmeter.tools;

import com.af.plugins.JsonTools;
import com.af.plugins.iot.WebMeterInfo;

import org.json.JSONObject;

public class GetInstructsTools {
	private static JSONObject instructList;
	static{
		// A missing mapping file makes class initialization fail, so no lookup can run.
		if(GetInstructsTools.class.getClassLoader().getResource("webmeter/mainInstructs.json")==null)throw new RuntimeException("缺少指令-逻辑映射文件：mainInstructs.json");
		instructList=JsonTools.readJsonFile("webmeter/mainInstructs.json");
	}

	public String getInstruct(String instructName) throws Exception{
		//检查是否存在此指令的逻辑地址，若没有，则抛出异常
		if( !instructList.has(instructName))throw new RuntimeException("未映射【"+instructName+"】的指令");
		//获取设备类型
		String moduleName = WebMeterInfo.getModuleName();
		//获取逻辑地址
		String logicName=instructList.getString(instructName);
		// Joined with no separator.
		return moduleName+logicName;
	}
}
