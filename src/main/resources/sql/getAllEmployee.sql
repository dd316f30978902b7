SELECT id, f_employee_name FROM t_employee
