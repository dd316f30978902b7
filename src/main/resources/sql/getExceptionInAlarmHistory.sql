SELECT id FROM ${exceptionTableName} WHERE ${columnName} = #{columnNameValue} AND f_alarm_state = 1
