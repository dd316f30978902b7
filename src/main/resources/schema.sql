-- 模块各项业务所需的最简表结构（只建尚不存在的表）

-- 表档案
CREATE TABLE IF NOT EXISTS t_userfiles (
    f_userfiles_id INT AUTO_INCREMENT PRIMARY KEY,
    f_user_id INT,
    f_userinfo_id INT,
    f_meternumber VARCHAR(50),
    f_meter_brand VARCHAR(50),
    f_table_state VARCHAR(20),
    -- 与远程表系统的同步状态：档案（未建档、已变更、已换表、表具变更）、阀控、调价、累计气量、客户状态
    f_iot_state VARCHAR(20),
    f_valve_state VARCHAR(20),
    f_price_state VARCHAR(20),
    f_gas_state VARCHAR(20),
    f_user_state VARCHAR(20)
);

-- 片区
CREATE TABLE IF NOT EXISTS t_area (
    id INT AUTO_INCREMENT PRIMARY KEY,
    f_area_name VARCHAR(100),
    f_iot_state VARCHAR(20)
);

-- 售气（充值、冲正、补费扣费）
CREATE TABLE IF NOT EXISTS t_sellinggas (
    id INT AUTO_INCREMENT PRIMARY KEY,
    f_userfiles_id INT,
    f_type VARCHAR(20),
    f_money DECIMAL(12, 2),
    f_iot_state VARCHAR(20)
);

-- 阶梯价格
CREATE TABLE IF NOT EXISTS t_stairprice (
    id INT AUTO_INCREMENT PRIMARY KEY,
    f_price_name VARCHAR(100),
    f_price DECIMAL(12, 4),
    f_iot_state VARCHAR(20)
);

-- 指令
CREATE TABLE IF NOT EXISTS t_instruct (
    id INT AUTO_INCREMENT PRIMARY KEY,
    f_meternumber VARCHAR(50),
    f_meter_brand VARCHAR(50),
    f_instruct_type VARCHAR(50),
    f_instruct_state VARCHAR(20),
    f_instruct_content VARCHAR(500),
    f_instruct_date DATETIME
);
