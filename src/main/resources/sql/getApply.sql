SELECT id, process_name, project_name, state, step_id FROM t_apply
