/*
 * Preloads meter and user records into Redis for every module whose settings contain both
 * meterBrandName and isRedis. For each such module it opens a Hibernate session and binds it to
 * the current thread for the queries. It then pages through meter rows for that brand and writes
 * each row, plus its matching user row, as Redis hashes. Finally it unbinds and closes the
 * session.
 */
package com.telvalia.webmeter.tools;

import com.telvalia.module.ModuleMapper;
import com.telvalia.redis.RedisUtil;
import com.telvalia.sql.SqlServer;

import java.util.Map;

import org.apache.log4j.Logger;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionSynchronizationManager;

/**
 * Redis加载数据工具类：将物联网表服务所需的Redis缓存数据加载进去
 */
@Component
public class RedisInitDataTools {
    private static final Logger LOGGER = Logger.getLogger(RedisInitDataTools.class);

    @Autowired
    private RedisUtil redisUtil;
    @Autowired
    private SqlServer sqlServer;
    @Autowired
    public SessionFactory sessionFactory;

    /**
     * 加载物联网表各模块的Redis数据
     */
    @Transactional(readOnly = true)
    public void redisInitDataTools() throws Exception {

        LOGGER.debug("*****加载物联网表服务结算所需Redis数据*****");
        // 读取模块-参数Map，获取模块名称
        Map<String, Map<String, String>> map = ModuleMapper.getMap();
        for (String moduleName : map.keySet()) {
            // Selecting the module is needed for has and getString. A module without loaded
            // settings makes setModuleName throw, which stops the whole load.
            WebMeterInfo.setModuleName(moduleName);
            if (WebMeterInfo.has("meterBrandName")) {
                String alias = WebMeterInfo.getString("meterBrandName");
                // Only the presence of isRedis is checked, so any configured value enables
                // loading.
                if (WebMeterInfo.has("isRedis")) {
                    // 得到session
                    Session session = sessionFactory.openSession();
                    // 并且绑定到session,省去web基于spring的连接过程
                    TransactionSynchronizationManager.bindResource(sessionFactory, session);
                    // Spring's TransactionSynchronizationManager now holds this session under
                    // sessionFactory for this thread. Code that asks for that factory's current
                    // resource gets it, and the finally block must undo the binding.
                    try {
                        LOGGER.debug("*****模块【" + moduleName + "】加载Redis数据*****");

                        int pageIndex = 1;
                        JSONObject params = new JSONObject();
                        JSONObject data = new JSONObject();
                        data.put("f_meter_brand", alias);
                        params.put("data", data);
                        JSONArray userfilesArray;
                        // Pages of 500 are read from page 1 upward until a page comes back empty.
                        // For example, 1200 rows fill pages 1 to 3, and an empty page 4 ends the
                        // loop.
                        while (true) {
                            userfilesArray = sqlServer.query("redisGetMeterInfo", pageIndex, 500, params.toString());
                            if (userfilesArray.length() == 0) {
                                LOGGER.debug("*****模块【" + moduleName + "】加载Redis数据完成*****");
                                break;
                            } else {
                                LOGGER.debug("*****加载表档案（t_userfiles）信息，第" + pageIndex + "页*****");
                                for (int i = 0; i < userfilesArray.length(); i++) {
                                    JSONObject object = userfilesArray.getJSONObject(i);
                                    // Meter hashes use the key meter- plus f_user_id, and user
                                    // hashes use user- plus f_userinfo_id.
                                    redisUtil.setHash("meter-" + object.get("f_user_id"), object);

                                    JSONArray userInfoArray = sqlServer.query("redisGetUserInfo",
                                            new JSONObject().put("userInfo_id", object.get("f_userinfo_id")), 1);
                                    // The user row is written only when the lookup returns exactly
                                    // one row; zero or several rows leave no user entry.
                                    if (userInfoArray.length() == 1) {
                                        JSONObject userInfoObject = userInfoArray.getJSONObject(0);
                                        redisUtil.setHash("user-" + userInfoObject.get("f_userinfo_id"), userInfoObject);
                                    }
                                }
                                LOGGER.debug("*****表档案（t_userfiles）信息第" + pageIndex + "页加载完成*****");
                                pageIndex++;
                            }
                        }
                    } finally {
                        // 程序结束时,清除session
                        TransactionSynchronizationManager
                                .unbindResourceIfPossible(sessionFactory);
                        // The binding is removed if present and the session is closed even when a
                        // query or Redis write failed.
                        session.close();
                    }
                } else {
                    LOGGER.warn("*****模块【" + moduleName + "】跳过Redis数据加载*****");
                }
            }
        }
    }
}
