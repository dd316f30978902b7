-- 模块各项业务所需的最简表结构（只建尚不存在的表）

-- 表档案
CREATE TABLE IF NOT EXISTS t_userfiles (
    f_userfiles_id INT AUTO_INCREMENT PRIMARY KEY,
    f_user_id INT,
    f_userinfo_id INT,
    f_meternumber VARCHAR(50),
    f_meter_brand VARCHAR(50),
    f_table_state VARCHAR(20)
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
