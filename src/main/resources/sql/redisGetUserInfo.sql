SELECT * FROM t_userinfo WHERE f_userinfo_id = #{userInfo_id}
