SELECT apply_id, step_id, handler, deadline, step_date FROM t_apply_step
