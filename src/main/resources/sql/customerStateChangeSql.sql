SELECT f_userfiles_id, f_meternumber FROM t_userfiles WHERE f_user_state = '待启用' ORDER BY f_userfiles_id
