SELECT f_userfiles_id, f_meternumber FROM t_userfiles WHERE f_price_state = '换表待调价' ORDER BY f_userfiles_id
