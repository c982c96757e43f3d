-- Example Excel interface PROD_XLS: the day on sheet Header (key value), the wells and their oil
-- volumes on sheet Production (key list found down to the Total row, data keyed by well and day).
INSERT INTO imp_source_interface (interface_code, type, source_type, transaction_type, staging_validation_ind, import_sorting)
  VALUES ('PROD_XLS', 'INSERT_UPDATE', 'EXCEL', 'JOB', 'N', 'FILE_NAME');
INSERT INTO imp_source_mapping (imp_source_mapping_no, interface_code, code, sort_order, path_origin, type, value_type)
  VALUES (301, 'PROD_XLS', 'DAY', 10, 'Header.B1', 'KEY_VALUE', 'DATE');
INSERT INTO imp_source_mapping (imp_source_mapping_no, interface_code, code, sort_order, path_origin, type, value_type)
  VALUES (302, 'PROD_XLS', 'WELLS', 20, 'Production.A1', 'KEY_LIST', 'STRING');
INSERT INTO imp_source_mapping (imp_source_mapping_no, interface_code, code, sort_order, path_origin, type, value_type, staging_group, ec_key, key_1, key_2)
  VALUES (303, 'PROD_XLS', 'OIL', 30, 'Production.B1', 'DATA', 'NUMBER', 'PROD', 'OIL_VOL', 'ROWS:WELLS', 'DAY');
INSERT INTO imp_source_path (imp_source_mapping_no, sort_order, type, path, path_param_1, path_param_2) VALUES (301, 1, 'UPPER_LEFT', 'Move', '0', '0');
INSERT INTO imp_source_path (imp_source_mapping_no, sort_order, type, path, path_param_1, path_param_2) VALUES (302, 1, 'UPPER_LEFT', 'Move', '0', '1');
INSERT INTO imp_source_path (imp_source_mapping_no, sort_order, type, path, path_param_1, path_param_2) VALUES (302, 2, 'LOWER_RIGHT', 'FindVertical', 'Total', 'CELL_BEFORE');
INSERT INTO imp_source_path (imp_source_mapping_no, sort_order, type, path, path_param_1, path_param_2) VALUES (303, 1, 'UPPER_LEFT', 'Move', '0', '1');
INSERT INTO imp_source_path (imp_source_mapping_no, sort_order, type, path, path_param_1, path_param_2) VALUES (303, 2, 'LOWER_RIGHT', 'Move', '0', '1');
