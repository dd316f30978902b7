SELECT * FROM (
    SELECT f_meternumber AS f_device_no, '物联网表' AS f_device_type, f_meteread_date AS f_last_contact_date
    FROM t_userfiles WHERE f_meteread_date < DATE_SUB(NOW(), INTERVAL #{data.day} DAY)
    UNION ALL
    SELECT f_iot_device_no, '物联网设备', f_last_contact_date
    FROM t_iot_device WHERE f_last_contact_date < DATE_SUB(NOW(), INTERVAL #{data.day} DAY)
) device ORDER BY f_device_type, f_device_no
