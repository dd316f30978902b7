/*
 * 替身（stand-in）：宿主平台的一个简短示例。平台本身不可获得，这里用内嵌 Jetty 9.4 启动模块：
 * Spring 的 ContextLoaderListener（扫描 com.telvalia.webmeter 及替身 bean：MariaDB 数据源、事务、
 * 平台服务的替身；profile prod，开启调度及宿主的定时任务），表计监听器，
 * Jersey 2 在 /rs/* 提供 com.telvalia.rs 的接口。设置取自 host.properties，同名系统属性优先。
 */
package com.telvalia.host;

import com.telvalia.entity.EntityServer;
import com.telvalia.logic.LogicServer;
import com.telvalia.redis.RedisUtil;
import com.telvalia.rs.LogicService;
import com.telvalia.rs.SqlService;
import com.telvalia.sql.SqlServer;
import com.telvalia.webmeter.RestWebMeter;
import com.telvalia.webmeter.Timer;
import com.telvalia.webmeter.server.tcp.TcpListener;
import com.telvalia.webmeter.server.udp.UdpListener;
import com.telvalia.webmeter.timer.WebMeterCallBackTimer;
import com.telvalia.webmeter.timer.WebMeterTimer;
import com.telvalia.webmeter.tools.WebMeterInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.util.Properties;

import javax.sql.DataSource;

import org.apache.log4j.Logger;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.glassfish.jersey.servlet.ServletContainer;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.io.ClassPathResource;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.jdbc.datasource.init.DatabasePopulatorUtils;
import org.springframework.jdbc.datasource.init.ResourceDatabasePopulator;
import org.springframework.orm.hibernate5.LocalSessionFactoryBean;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.annotation.SchedulingConfigurer;
import org.springframework.scheduling.config.FixedDelayTask;
import org.springframework.scheduling.config.ScheduledTaskRegistrar;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.annotation.EnableTransactionManagement;
import org.springframework.web.context.ContextLoaderListener;
import org.springframework.web.context.support.AnnotationConfigWebApplicationContext;

@Configuration
@ComponentScan("com.telvalia.webmeter")
@EnableScheduling
@EnableTransactionManagement
public class HostExample implements SchedulingConfigurer {

    private static final Logger LOGGER = Logger.getLogger(HostExample.class);

    private static final Properties SETTINGS = new Properties();

    @Autowired
    private WebMeterTimer webMeterTimer;

    @Autowired
    private WebMeterCallBackTimer webMeterCallBackTimer;

    @Autowired
    private Timer timer;

    static {
        try (InputStream in = HostExample.class.getClassLoader().getResourceAsStream("host.properties")) {
            SETTINGS.load(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * 读取设置，同名系统属性优先
     */
    public static String setting(String key) {
        return System.getProperty(key, SETTINGS.getProperty(key));
    }

    @Bean
    public DataSource dataSource() {
        DriverManagerDataSource dataSource = new DriverManagerDataSource(setting("jdbc.url"),
                setting("jdbc.user"), setting("jdbc.password"));
        // 建表脚本只建尚不存在的表
        DatabasePopulatorUtils.execute(new ResourceDatabasePopulator(new ClassPathResource("schema.sql")), dataSource);
        return dataSource;
    }

    @Bean
    public PlatformTransactionManager transactionManager(DataSource dataSource) {
        return new DataSourceTransactionManager(dataSource);
    }

    /**
     * Hibernate 会话工厂，建在同一个数据源上
     */
    @Bean
    public LocalSessionFactoryBean sessionFactory(DataSource dataSource) {
        LocalSessionFactoryBean sessionFactory = new LocalSessionFactoryBean();
        sessionFactory.setDataSource(dataSource);
        sessionFactory.setMappingResources("hibernate/t_flow_curve.hbm.xml");
        Properties properties = new Properties();
        properties.setProperty("hibernate.dialect", "org.hibernate.dialect.MariaDB103Dialect");
        sessionFactory.setHibernateProperties(properties);
        return sessionFactory;
    }

    /**
     * Redis 工具单例，模块也经 RedisUtil.getInstance() 取用
     */
    @Bean
    public RedisUtil redisUtil() {
        RedisUtil.init(setting("redis.host"), Integer.parseInt(setting("redis.port")));
        return RedisUtil.getInstance();
    }

    @Bean
    public SqlServer sqlServer(DataSource dataSource) {
        return new SqlServer(dataSource);
    }

    @Bean
    public SqlService sqlService(SqlServer sqlServer) {
        return new SqlService(sqlServer);
    }

    @Bean
    public EntityServer entityServer(DataSource dataSource) {
        return new EntityServer(dataSource);
    }

    @Bean
    public LogicService logicService(LogicServer logicServer) {
        return new LogicService(logicServer);
    }

    /**
     * 远程表系统的接口，八个地址为设置
     */
    @Bean
    public RestWebMeter webMeter() {
        RestWebMeter webMeter = new RestWebMeter();
        webMeter.setCustomerStateChangeUrl(setting("webMeter.customerStateChangeUrl"));
        webMeter.setSyncFileUrl(setting("webMeter.syncFileUrl"));
        webMeter.setValveControlUrl(setting("webMeter.valveControlUrl"));
        webMeter.setLadderAmountUrl(setting("webMeter.LadderAmountUrl"));
        webMeter.setChargesMeterUrl(setting("webMeter.chargesMeterUrl"));
        webMeter.setPriceChangeUrl(setting("webMeter.priceChangeUrl"));
        webMeter.setCreateAreaUrl(setting("webMeter.createAreaUrl"));
        webMeter.setValveStateUrl(setting("webMeter.valveStateUrl"));
        return webMeter;
    }

    /**
     * 与远程表系统的同步任务
     */
    @Bean
    public Timer timer() {
        return new Timer();
    }

    /**
     * 宿主的定时任务，间隔（毫秒）为设置，首次在一个间隔之后运行
     */
    @Override
    public void configureTasks(ScheduledTaskRegistrar registrar) {
        schedule(registrar, webMeterTimer::doSaveBusiness, "schedule.saveBusiness");
        schedule(registrar, webMeterTimer::doSendBusiness, "schedule.sendBusiness");
        schedule(registrar, webMeterTimer::doSendBusiness2, "schedule.sendBusiness2");
        schedule(registrar, webMeterTimer::doSendBusiness3, "schedule.sendBusiness3");
        schedule(registrar, webMeterCallBackTimer::doBusiness, "schedule.callBack");
        schedule(registrar, timer::main, "schedule.sync");
    }

    private static void schedule(ScheduledTaskRegistrar registrar, Runnable task, String key) {
        long delay = Long.parseLong(setting(key));
        registrar.addFixedDelayTask(new FixedDelayTask(task, delay, delay));
    }

    /**
     * 逻辑引擎，注册平台逻辑文件中的示例逻辑（替身逻辑，由收到的值构造应答）
     */
    @Bean
    public LogicServer logicServer() {
        LogicServer logicServer = new LogicServer();
        // TCP：应答 06 加收到的报文（十六进制）
        logicServer.register("tcpCallBack", params -> "06" + params.getJSONObject("data").getString("value"));
        // UDP：心跳回答 ok（不应答），其他报文应答 ACK 加收到的内容
        logicServer.register("udpCallBack", params -> {
            String value = params.getJSONObject("data").getString("value");
            return "HEARTBEAT".equals(value) ? "ok" : "ACK " + value;
        });
        // 同步任务中整理价格数据的替身逻辑：原样返回本页数组
        for (String name : new String[]{"GetSendData", "GetSendPriceData", "GetSendChangeMeterPriceData"}) {
            logicServer.register(name, params -> params.getJSONArray("all"));
        }
        // 示例模块业务流程与同步任务各步后续逻辑的替身：记录收到的数据（远程系统的应答在 all 下）
        for (String name : new String[]{"demoSaveReading", "demoSendInstruct", "demoSyncReading", "demoHeartbeat",
                "AreaSync", "SyncFile", "SyncFileChange", "SyncFileMeter", "changeMeterPriceChange",
                "changeMeterTotalGas", "MeterFileChange", "openAccountPriceChange", "ValveControl", "ChargerMeter",
                "ChongzhengMeter", "bufeikoufei", "PriceChange", "StateChange", "StateChangeStop",
                "StateChangeCancell"}) {
            logicServer.register(name, params -> {
                LOGGER.info("逻辑【" + name + "】收到：" + params);
                return "ok";
            });
        }
        return logicServer;
    }

    public static void main(String[] args) throws Exception {
        start(Integer.parseInt(setting("http.port"))).join();
    }

    /**
     * 启动宿主，端口为0时由系统分配
     */
    public static Server start(int httpPort) throws Exception {
        Server server = new Server(new InetSocketAddress(setting("bind.address"), httpPort));
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.NO_SESSIONS);
        context.setContextPath("/");
        context.setInitParameter("contextClass", AnnotationConfigWebApplicationContext.class.getName());
        context.setInitParameter("contextConfigLocation", HostExample.class.getName());
        context.setInitParameter("spring.profiles.active", "prod");
        context.addEventListener(new ContextLoaderListener());
        // 表计监听器从 Web 应用上下文取 LogicServer，须在 Spring 之后注册
        context.addEventListener(new TcpListener());
        context.addEventListener(new UdpListener());
        ServletHolder jersey = context.addServlet(ServletContainer.class, "/rs/*");
        jersey.setInitParameter("jersey.config.server.provider.packages", "com.telvalia.rs");
        jersey.setInitOrder(1);
        server.setHandler(context);
        server.start();
        LOGGER.info("物联网表模块已启动，营收版本：" + WebMeterInfo.getSaleName()
                + "，数据源类型：" + WebMeterInfo.getDataSourceType() + "，HTTP：" + server.getURI());
        return server;
    }
}
