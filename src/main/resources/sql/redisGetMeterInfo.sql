SELECT * FROM t_userfiles WHERE f_meter_brand = #{data.f_meter_brand} ORDER BY f_userfiles_id
