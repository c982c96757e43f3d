-- Every minute's value is passed on as it is.
UPDATE is_target_tag SET target_function = 'SAMPLE', target_interval = 60;
