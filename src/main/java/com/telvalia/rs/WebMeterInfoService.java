/*
 * Exposes GET webmeter/reloadSetting, which calls WebMeterInfo.load() and replies with the plain
 * string ok once that call returns.
 */
package com.telvalia.rs;

import com.telvalia.webmeter.tools.WebMeterInfo;

import javax.inject.Singleton;
import javax.ws.rs.GET;
import javax.ws.rs.Path;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Component;

/**
 * 重新加载物联网表模块参数的接口
 */
@Path("webmeter")
@Singleton
@Component
public class WebMeterInfoService {
    private static final Logger LOGGER = Logger.getLogger(WebMeterInfoService.class);

    @GET
    @Path("/reloadSetting")
    public String reload() {
        LOGGER.debug("重新加载物联网表模块参数");
        // This call is not caught, so any exception thrown here reaches the JAX-RS runtime instead
        // of producing the ok reply.
        WebMeterInfo.load();
        return "ok";
    }
}
