SELECT id, f_price_name, f_price FROM t_stairprice WHERE f_iot_state = '待下发' ORDER BY id
