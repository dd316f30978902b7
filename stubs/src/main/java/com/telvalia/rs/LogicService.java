/*
 * 替身（stand-in）：宿主平台的逻辑服务接口，在事务中交给 LogicServer 运行逻辑。
 */
package com.telvalia.rs;

import com.telvalia.logic.LogicServer;

import org.json.JSONObject;
import org.springframework.transaction.annotation.Transactional;

public class LogicService {

    private final LogicServer logicServer;

    public LogicService(LogicServer logicServer) {
        this.logicServer = logicServer;
    }

    @Transactional
    public String xtSave(String logicName, String data) {
        return String.valueOf(logicServer.run(logicName, new JSONObject(data)));
    }
}
