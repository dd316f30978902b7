SELECT f_userfiles_id, f_user_id, f_meternumber
FROM t_userfiles
WHERE f_meter_brand = #{data.f_meter_brand} AND f_table_state = #{data.f_table_state}
ORDER BY f_userfiles_id
