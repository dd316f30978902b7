SELECT id, f_userfiles_id, f_money FROM t_sellinggas WHERE f_type = '充值' AND f_iot_state = '待下发' ORDER BY id
