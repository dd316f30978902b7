SELECT f_userfiles_id, f_meternumber FROM t_userfiles WHERE f_gas_state = '换表待推送' ORDER BY f_userfiles_id
