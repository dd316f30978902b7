-- 模块各项业务所需的最简表结构（只建尚不存在的表）

-- 表档案；f_iot_state 等为与远程表系统的同步状态：档案（未建档、已变更、已换表、表具变更）、阀控、调价、累计气量、客户状态
CREATE TABLE IF NOT EXISTS t_userfiles (
    f_userfiles_id INT AUTO_INCREMENT PRIMARY KEY,
    f_user_id INT,
    f_userinfo_id VARCHAR(50),
    f_meternumber VARCHAR(100),
    f_meter_brand VARCHAR(100),
    f_table_state VARCHAR(100),
    f_iot_state VARCHAR(100),
    f_valve_state VARCHAR(100),
    f_price_state VARCHAR(100),
    f_gas_state VARCHAR(100),
    f_user_state VARCHAR(100),
    f_balance_amount DECIMAL(14, 4),
    f_balance_gas DECIMAL(14, 4),
    f_depid INT,
    f_depname VARCHAR(100),
    f_filiale VARCHAR(100),
    f_filialeid INT,
    f_filialeids VARCHAR(100),
    f_gasbrand_id INT,
    f_gasproperties VARCHAR(100),
    f_input_gas DECIMAL(14, 4),
    f_meter_base DECIMAL(14, 4),
    f_meteread_date DATETIME,
    f_meteread_number INT,
    f_open_date DATETIME,
    f_orgid INT,
    f_orgname VARCHAR(100),
    f_orgstr VARCHAR(100),
    f_outlets VARCHAR(100),
    f_price_id INT,
    f_total_fee DECIMAL(14, 4),
    f_total_usegas_amount DECIMAL(14, 4),
    f_user_type VARCHAR(100),
    f_useraddress_id INT,
    f_hand_date DATETIME,
    f_meteread_maxid INT,
    f_simplehand_maxid INT,
    version INT NOT NULL DEFAULT 0
);

-- 片区
CREATE TABLE IF NOT EXISTS t_area (
    id INT AUTO_INCREMENT PRIMARY KEY,
    f_area_name VARCHAR(100),
    f_iot_state VARCHAR(20)
);

-- 售气（f_type：充值、冲正、补费扣费；结算在 Vue_V1 下写入售气记录）
CREATE TABLE IF NOT EXISTS t_sellinggas (
    id INT AUTO_INCREMENT PRIMARY KEY,
    f_type VARCHAR(100),
    f_money DECIMAL(14, 4),
    f_iot_state VARCHAR(100),
    f_address VARCHAR(100),
    f_balance DECIMAL(14, 4),
    f_charge_state VARCHAR(100),
    f_charge_type VARCHAR(100),
    f_collection DECIMAL(14, 4),
    f_curbalance DECIMAL(14, 4),
    f_delaypay DECIMAL(14, 4),
    f_depid INT,
    f_depname VARCHAR(100),
    f_describe VARCHAR(100),
    f_filiale VARCHAR(100),
    f_filialeids VARCHAR(100),
    f_gasproperties VARCHAR(100),
    f_haircut_gas DECIMAL(14, 4),
    f_last_tablebase DECIMAL(14, 4),
    f_meter_brand VARCHAR(100),
    f_meter_classify VARCHAR(100),
    f_meter_type VARCHAR(100),
    f_meternumber VARCHAR(100),
    f_operat_type VARCHAR(100),
    f_operator VARCHAR(100),
    f_orgid INT,
    f_orgname VARCHAR(100),
    f_orgstr VARCHAR(100),
    f_outlets VARCHAR(100),
    f_payment VARCHAR(100),
    f_preamount DECIMAL(14, 4),
    f_pregas DECIMAL(14, 4),
    f_price_id INT,
    f_stairprice_id INT,
    f_state VARCHAR(100),
    f_surplus_gas DECIMAL(14, 4),
    f_tablebase DECIMAL(14, 4),
    f_user_id INT,
    f_user_name VARCHAR(100),
    f_user_type VARCHAR(100),
    f_userfiles_id INT,
    f_userinfo_id INT,
    userinfo INT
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

-- 用户
CREATE TABLE IF NOT EXISTS t_userinfo (
    f_userinfo_id INT AUTO_INCREMENT PRIMARY KEY,
    version INT NOT NULL DEFAULT 0,
    f_balance DECIMAL(14, 4),
    f_user_type VARCHAR(100),
    f_gasproperties VARCHAR(100),
    f_user_name VARCHAR(100),
    f_userinfo_code VARCHAR(100),
    f_people_num INT,
    f_price_id INT,
    f_address VARCHAR(100)
);

-- 气表品牌
CREATE TABLE IF NOT EXISTS t_gasbrand (
    id INT AUTO_INCREMENT PRIMARY KEY,
    f_meter_brand VARCHAR(100),
    f_meter_type VARCHAR(100)
);

-- 用户地址
CREATE TABLE IF NOT EXISTS t_user_address (
    id INT AUTO_INCREMENT PRIMARY KEY,
    f_address VARCHAR(200)
);

-- 抄表计划
CREATE TABLE IF NOT EXISTS t_handplan (
    id INT AUTO_INCREMENT PRIMARY KEY,
    f_accounts_state VARCHAR(100),
    f_address VARCHAR(100),
    f_balance DECIMAL(14, 4),
    f_balance_amount DECIMAL(14, 4),
    f_balance_gas DECIMAL(14, 4),
    f_curbalance DECIMAL(14, 4),
    f_depid INT,
    f_depname VARCHAR(100),
    f_filiale VARCHAR(100),
    f_filialeids VARCHAR(100),
    f_gasproperties VARCHAR(100),
    f_hand_date DATETIME,
    f_hand_state VARCHAR(100),
    f_input_date DATETIME,
    f_input_gas DECIMAL(14, 4),
    f_inputtor VARCHAR(100),
    f_last_tablebase DECIMAL(14, 4),
    f_meter_brand VARCHAR(100),
    f_meter_classify VARCHAR(100),
    f_meter_state VARCHAR(100),
    f_meteread_id INT,
    f_meternumber VARCHAR(100),
    f_orgid INT,
    f_orgname VARCHAR(100),
    f_orgstr VARCHAR(100),
    f_oughtamount DECIMAL(14, 4),
    f_oughtfee DECIMAL(14, 4),
    f_outlets VARCHAR(100),
    f_price_id INT,
    f_simplehand_id INT,
    f_stairprice_id INT,
    f_tablebase DECIMAL(14, 4),
    f_totalcharge_fee DECIMAL(14, 4),
    f_totaluse_fee DECIMAL(14, 4),
    f_user_id INT,
    f_user_name VARCHAR(100),
    f_user_type VARCHAR(100),
    f_userfiles_id INT,
    f_userinfo_code VARCHAR(100),
    f_userinfo_id INT,
    f_whether_pay VARCHAR(100),
    f_sell_id INT
);

-- 收费价格明细
CREATE TABLE IF NOT EXISTS t_chargeprice (
    id INT AUTO_INCREMENT PRIMARY KEY,
    f_user_id INT,
    f_userfiles_id INT,
    f_hand_id INT,
    f_price_name VARCHAR(100),
    f_price DECIMAL(14, 4),
    f_gas DECIMAL(14, 4),
    f_money DECIMAL(14, 4),
    f_type VARCHAR(100),
    f_charge_type VARCHAR(100),
    f_state VARCHAR(100),
    f_operate_date DATETIME,
    f_charge_id INT
);

-- 指令历史（与 t_instruct 列相同，迁移时 SELECT * 复制）
CREATE TABLE IF NOT EXISTS t_instruct_history LIKE t_instruct;

-- 物联网设备
CREATE TABLE IF NOT EXISTS t_iot_device (
    id INT AUTO_INCREMENT PRIMARY KEY,
    f_iot_device_no VARCHAR(50),
    f_last_contact_date DATETIME
);

-- 客户申请、申请的流程节点、员工，及其统计
CREATE TABLE IF NOT EXISTS t_apply (
    id INT AUTO_INCREMENT PRIMARY KEY,
    process_name VARCHAR(100),
    project_name VARCHAR(100),
    state INT,
    step_id INT
);

CREATE TABLE IF NOT EXISTS t_apply_step (
    id INT AUTO_INCREMENT PRIMARY KEY,
    apply_id INT,
    step_id INT,
    handler VARCHAR(200),
    deadline VARCHAR(20),
    step_date VARCHAR(20)
);

CREATE TABLE IF NOT EXISTS t_employee (
    id INT AUTO_INCREMENT PRIMARY KEY,
    f_employee_name VARCHAR(50)
);

CREATE TABLE IF NOT EXISTS t_apply_process_statistics (
    f_process_name VARCHAR(100) PRIMARY KEY,
    f_progress_task_num INT,
    f_overdue_num INT,
    f_total_tasks INT,
    f_completed_tasks_num INT,
    f_update_time VARCHAR(20)
);

CREATE TABLE IF NOT EXISTS t_apply_project_statistics (
    f_project_name VARCHAR(100) PRIMARY KEY,
    f_progress_task_num INT,
    f_overdue_num INT,
    f_total_tasks INT,
    f_completed_tasks_num INT,
    f_update_time VARCHAR(20)
);

CREATE TABLE IF NOT EXISTS t_apply_employee_task_statistics (
    id INT PRIMARY KEY,
    f_employee_name VARCHAR(50),
    f_todo_num INT,
    f_overdue_num INT,
    f_overdue_rate INT,
    f_total_tasks INT,
    f_completed_tasks_num INT,
    f_update_time VARCHAR(20)
);

-- 物联网表异常记录（f_alarm_state：0 计数中、1 告警中、2 已恢复）
CREATE TABLE IF NOT EXISTS t_exception (
    id INT AUTO_INCREMENT PRIMARY KEY,
    f_user_id INT,
    f_userfiles_id INT,
    f_meternumber VARCHAR(50),
    f_device_type VARCHAR(50),
    f_iot_device_id VARCHAR(50),
    f_iot_device_no VARCHAR(50),
    f_userinfo_id VARCHAR(50),
    f_alias VARCHAR(50),
    data_id VARCHAR(50),
    f_read_table_name VARCHAR(50),
    f_alarm_real_value VARCHAR(50),
    f_strategy_id INT,
    f_error_type VARCHAR(50),
    f_compare_type VARCHAR(20),
    f_alarm_value VARCHAR(50),
    f_alarm_times INT,
    f_error_level VARCHAR(20),
    f_error_msg VARCHAR(500),
    f_alarm_state INT,
    f_times INT,
    f_is_read INT,
    f_filiale VARCHAR(100),
    f_filialeids VARCHAR(100),
    f_filialeid INT,
    f_outlets VARCHAR(100),
    f_orgstr VARCHAR(100),
    f_orgid INT,
    f_depid INT,
    f_orgname VARCHAR(100),
    f_depname VARCHAR(100),
    f_error_notes VARCHAR(200),
    f_last_alarm_date DATETIME,
    f_eliminate_alarm_date DATETIME,
    f_eliminate_alarm_data_id VARCHAR(50)
);

-- 物联网设备异常记录
CREATE TABLE IF NOT EXISTS t_iot_device_exception LIKE t_exception;

-- 流量曲线（Hibernate 映射 hibernate/t_flow_curve.hbm.xml）
CREATE TABLE IF NOT EXISTS t_flow_curve (
    id INT AUTO_INCREMENT PRIMARY KEY,
    f_meternumber VARCHAR(50),
    f_hand_date DATE,
    f_flow_curve_value LONGTEXT
);
