SELECT f_userfiles_id, f_meternumber, f_valve_state FROM t_userfiles WHERE f_valve_state IN ('待开阀', '待关阀') ORDER BY f_userfiles_id
