SELECT f_userfiles_id, f_meternumber FROM t_userfiles WHERE f_iot_state = '未建档' ORDER BY f_userfiles_id
