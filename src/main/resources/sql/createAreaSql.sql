SELECT id, f_area_name FROM t_area WHERE f_iot_state = '未同步' ORDER BY id
