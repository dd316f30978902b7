SELECT id, f_meternumber, f_instruct_type, f_instruct_content
FROM t_instruct
WHERE f_meter_brand = #{data.f_meter_brand} AND f_instruct_state = #{data.f_instruct_state}
ORDER BY id
