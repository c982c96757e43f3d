-- Example text interfaces. PROD_CSV: a delimited file whose day (key value), wells (key list) and
-- oil volumes and comments (data, keyed by well and day) are staged; PROD_FIX: the same as a fixed-width file.
INSERT INTO imp_source_interface (interface_code, type, source_type, transaction_type, staging_validation_ind, import_sorting)
  VALUES ('PROD_CSV', 'INSERT_UPDATE', 'TEXT', 'JOB', 'N', 'FILE_NAME');
INSERT INTO imp_source_mapping (imp_source_mapping_no, interface_code, code, sort_order, path_origin, type, value_type, ec_key, navigation_method)
  VALUES (101, 'PROD_CSV', 'DAY', 10, '1.0', 'KEY_VALUE', 'DATE', NULL, 'CSV');
INSERT INTO imp_source_mapping (imp_source_mapping_no, interface_code, code, sort_order, path_origin, type, value_type, navigation_method)
  VALUES (102, 'PROD_CSV', 'WELLS', 20, '0.2', 'KEY_LIST', 'STRING', 'CSV');
INSERT INTO imp_source_mapping (imp_source_mapping_no, interface_code, code, sort_order, path_origin, type, value_type, staging_group, ec_key, key_1, key_2, navigation_method)
  VALUES (103, 'PROD_CSV', 'OIL', 30, '1.2', 'DATA', 'NUMBER', 'PROD', 'OIL_VOL', 'ROWS:WELLS', 'DAY', 'CSV');
INSERT INTO imp_source_mapping (imp_source_mapping_no, interface_code, code, sort_order, path_origin, type, value_type, staging_group, ec_key, key_1, key_2, navigation_method)
  VALUES (104, 'PROD_CSV', 'COMMENT', 40, '2.2', 'DATA', 'STRING', 'PROD', 'WELL_COMMENT', 'ROWS:WELLS', 'DAY', 'CSV');
INSERT INTO imp_source_path (imp_source_mapping_no, sort_order, type, path, path_param_1, path_param_2) VALUES (101, 1, 'UPPER_LEFT', 'Move', '0', '0');
INSERT INTO imp_source_path (imp_source_mapping_no, sort_order, type, path, path_param_1, path_param_2) VALUES (102, 1, 'UPPER_LEFT', 'Move', '0', '0');
INSERT INTO imp_source_path (imp_source_mapping_no, sort_order, type, path, path_param_1, path_param_2) VALUES (102, 2, 'LOWER_RIGHT', 'FindVertical', 'W2', NULL);
INSERT INTO imp_source_path (imp_source_mapping_no, sort_order, type, path, path_param_1, path_param_2) VALUES (103, 1, 'UPPER_LEFT', 'Move', '0', '0');
INSERT INTO imp_source_path (imp_source_mapping_no, sort_order, type, path, path_param_1, path_param_2) VALUES (104, 1, 'UPPER_LEFT', 'Move', '0', '0');
-- Where the staged keys go: class WELL_DAY_PROD keyed by well and day, oil converted from SM3 to BBL.
INSERT INTO class (class_name, class_type) VALUES ('WELL_DAY_PROD', 'DATA');
INSERT INTO class_attribute (class_name, attribute_name, key_no, data_type) VALUES ('WELL_DAY_PROD', 'OBJECT_CODE', 1, 'STRING');
INSERT INTO class_attribute (class_name, attribute_name, key_no, data_type) VALUES ('WELL_DAY_PROD', 'DAYTIME', 2, 'DATE');
INSERT INTO class_attribute (class_name, attribute_name, data_type) VALUES ('WELL_DAY_PROD', 'OIL_VOL', 'NUMBER');
INSERT INTO class_attribute (class_name, attribute_name, data_type) VALUES ('WELL_DAY_PROD', 'COMMENTS', 'STRING');
INSERT INTO imp_target_mapping (ec_key, class, attribute, class_key_1, class_key_2, from_unit, to_unit) VALUES ('OIL_VOL', 'WELL_DAY_PROD', 'OIL_VOL', 'KEY_1', 'KEY_2', 'SM3', 'BBL');
INSERT INTO imp_target_mapping (ec_key, class, attribute, class_key_1, class_key_2) VALUES ('WELL_COMMENT', 'WELL_DAY_PROD', 'COMMENTS', 'KEY_1', 'KEY_2');
DELETE FROM tv_unit_conversion WHERE from_unit = 'SM3' AND to_unit = 'BBL';
INSERT INTO tv_unit_conversion (from_unit, to_unit, factor) VALUES ('SM3', 'BBL', 6.29);
-- The class's data view.
CREATE TABLE IF NOT EXISTS dv_well_day_prod (
  object_code VARCHAR2(64), daytime DATE, oil_vol NUMBER, comments VARCHAR2(240), source VARCHAR2(32),
  record_status VARCHAR2(1) DEFAULT 'P', created_by VARCHAR2(30), last_updated_by VARCHAR2(30), rev_text VARCHAR2(240),
  PRIMARY KEY (object_code, daytime));
DELETE FROM dv_well_day_prod;

-- PROD_FIX: origins are <character>.<line>, each mapping reads columns of its column size.
INSERT INTO imp_source_interface (interface_code, type, source_type, transaction_type, staging_validation_ind, import_sorting)
  VALUES ('PROD_FIX', 'INSERT_UPDATE', 'TEXT', 'JOB', 'N', 'FILE_NAME');
INSERT INTO imp_source_mapping (imp_source_mapping_no, interface_code, code, sort_order, path_origin, type, value_type, navigation_method, column_size)
  VALUES (201, 'PROD_FIX', 'DAY', 10, '10.0', 'KEY_VALUE', 'DATE', 'FIXED_WIDTH', 19);
INSERT INTO imp_source_mapping (imp_source_mapping_no, interface_code, code, sort_order, path_origin, type, value_type, navigation_method, column_size)
  VALUES (202, 'PROD_FIX', 'WELLS', 20, '0.2', 'KEY_LIST', 'STRING', 'FIXED_WIDTH', 10);
INSERT INTO imp_source_mapping (imp_source_mapping_no, interface_code, code, sort_order, path_origin, type, value_type, staging_group, ec_key, key_1, key_2, navigation_method, column_size)
  VALUES (203, 'PROD_FIX', 'OIL', 30, '10.2', 'DATA', 'NUMBER', 'PROD', 'OIL_VOL', 'ROWS:WELLS', 'DAY', 'FIXED_WIDTH', 10);
INSERT INTO imp_source_path (imp_source_mapping_no, sort_order, type, path, path_param_1, path_param_2) VALUES (201, 1, 'UPPER_LEFT', 'Move', '0', '0');
INSERT INTO imp_source_path (imp_source_mapping_no, sort_order, type, path, path_param_1, path_param_2) VALUES (202, 1, 'UPPER_LEFT', 'Move', '0', '0');
INSERT INTO imp_source_path (imp_source_mapping_no, sort_order, type, path, path_param_1, path_param_2) VALUES (202, 2, 'LOWER_RIGHT', 'Move', '0', '1');
INSERT INTO imp_source_path (imp_source_mapping_no, sort_order, type, path, path_param_1, path_param_2) VALUES (203, 1, 'UPPER_LEFT', 'Move', '0', '0');
