/*
 * Resolves instruction names to logic and template names through two JSON mapping files, and picks
 * which pending instruction to send first. Both maps are read from the classpath once, when the
 * class initialises. getInstruct and getInstructTemplate both look up the current module name from
 * WebMeterInfo, and both return a fixed value when that module resolves to
 * ModuleEnum.PUBLIC_MODULE. getWaitSendInstruct reorders nothing; it only chooses one entry using
 * a priority list read from WebMeterInfo.
 */
package com.telvalia.webmeter.tools;

import com.af.plugins.JsonTools;
import com.telvalia.webmeter.enums.ModuleEnum;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 指令转换逻辑依赖类
 */
public class GetInstructsTools {
   private static final Logger LOGGER = Logger.getLogger(GetInstructsTools.class);

   private static final String CONFIG_URL = "webmeter/mainInstructs.json";
   private static final String TEMPLATE_CONFIG_URL = "webmeter/mainInstructTemplates.json";
   /**
    * Maps an instruction name to a logic-name suffix. If either resource is missing, the static
    * block throws, so the first use of the class fails with ExceptionInInitializerError.
    */
   private static final JSONObject INSTRUCT_LIST;
   private static final JSONObject INSTRUCT_TEMPLATE_LIST;

   static {
      // 加载指令-逻辑映射及指令模板-逻辑映射配置文件
      if (GetInstructsTools.class.getClassLoader().getResource(CONFIG_URL) == null) {
         throw new RuntimeException("缺少指令-逻辑映射配置文件：mainInstructs.json");
      }
      INSTRUCT_LIST = JsonTools.readJsonFile(CONFIG_URL);
      LOGGER.debug("加载指令-逻辑映射配置文件完成");

      if (GetInstructsTools.class.getClassLoader().getResource(TEMPLATE_CONFIG_URL) == null) {
         throw new RuntimeException("缺少指令模板-逻辑映射配置文件：mainInstructTemplates.json");
      }
      INSTRUCT_TEMPLATE_LIST = JsonTools.readJsonFile(TEMPLATE_CONFIG_URL);
      LOGGER.debug("加载指令模板-逻辑映射配置文件完成");
   }

   /**
    * The has check runs before the module check, so an unmapped name throws even for the public
    * module. Example: module "M" with mapping "read" to "Logic" returns "MLogic".
    */
   public static String getInstruct(String instructName) {
      if (INSTRUCT_LIST.has(instructName)) {
         String moduleName = WebMeterInfo.getModuleName();
         if (ModuleEnum.toType(moduleName) == ModuleEnum.PUBLIC_MODULE) {
            return "debug";
         }
         String logicName = INSTRUCT_LIST.getString(instructName);
         return moduleName + logicName;
      }
      throw new RuntimeException("未映射名为【" + instructName + "】的指令");
   }

   /**
    * Unlike getInstruct, an unmapped name falls back to syncBasicRunTemplate instead of throwing.
    */
   public static String getInstructTemplate(String instructName) {
      if (INSTRUCT_TEMPLATE_LIST.has(instructName)) {
         String moduleName = WebMeterInfo.getModuleName();
         if (ModuleEnum.toType(moduleName) == ModuleEnum.PUBLIC_MODULE) {
            return "syncBasicRunTemplate";
         }
         return INSTRUCT_TEMPLATE_LIST.getString(instructName);
      }
      return "syncBasicRunTemplate";
   }

   /**
    * Priority only applies with at least two instructions. The outer loop walks the priority list,
    * so the first listed type with any match wins, taking its earliest instruction; for priorities
    * ["B","A"] and instructs [A1,B1] the result is B1. An empty array gives null.
    */
   public static JSONObject getWaitSendInstruct(JSONArray instructs) {
      String highPriorityCommandTypeStr = WebMeterInfo.getString("highPriorityCommandTypeList");
      if (highPriorityCommandTypeStr != null) {
         JSONArray highPriorityCommandList = new JSONArray(highPriorityCommandTypeStr);
         if (instructs.length() > 1 &&
            highPriorityCommandList.length() > 0) {
            // 预判是否需要调整指令顺序
            for (Object instructTypeItem : highPriorityCommandList) {
               String highPriorityInstructType = (String) instructTypeItem;
               for (Object item : instructs) {
                  JSONObject waitInstruct = (JSONObject) item;
                  // Each instruction must carry a string f_instruct_type, or getString throws.
                  String waitInstructType = waitInstruct.getString("f_instruct_type");
                  if (waitInstructType.equals(highPriorityInstructType)) {
                     // 返回优先级最高的待发指令
                     return waitInstruct;
                  }
               }
            }
         }
      }
      // 默认情况
      return instructs.length() > 0 ? instructs.getJSONObject(0)
         : null;
   }

}
