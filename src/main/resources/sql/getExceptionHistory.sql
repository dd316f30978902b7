SELECT * FROM ${exceptionTableName}
WHERE ${columnName} = #{columnNameValue} AND f_error_type = #{errorTypeValue} AND f_alarm_state IN (0, 1)
ORDER BY id DESC
