-- Pending staging rows of PROD_CSV for file PROD_CSV_staged.csv (oil in SM3), and a constant target.
INSERT INTO imp_staging (interface_code, code, ec_key, file_name, staging_row, staging_column, staging_type, key_1, key_2, value_number, value_string)
  VALUES ('PROD_CSV', 'OIL', 'OIL_VOL', 'PROD_CSV_staged.csv', 1, 1, 'TABLE', 'W1', '2026-01-31T00:00:00', 10, NULL);
INSERT INTO imp_staging (interface_code, code, ec_key, file_name, staging_row, staging_column, staging_type, key_1, key_2, value_number, value_string)
  VALUES ('PROD_CSV', 'OIL', 'OIL_VOL', 'PROD_CSV_staged.csv', 2, 1, 'TABLE', 'W2', '2026-01-31T00:00:00', 20, NULL);
INSERT INTO imp_staging (interface_code, code, ec_key, file_name, staging_row, staging_column, staging_type, key_1, key_2, value_number, value_string)
  VALUES ('PROD_CSV', 'COMMENT', 'WELL_COMMENT', 'PROD_CSV_staged.csv', 1, 1, 'TABLE', 'W1', '2026-01-31T00:00:00', NULL, 'a');
INSERT INTO imp_staging (interface_code, code, ec_key, file_name, staging_row, staging_column, staging_type, key_1, key_2, value_number, value_string)
  VALUES ('PROD_CSV', 'COMMENT', 'WELL_COMMENT', 'PROD_CSV_staged.csv', 2, 1, 'TABLE', 'W2', '2026-01-31T00:00:00', NULL, 'b');
INSERT INTO imp_target_mapping (ec_key, class, attribute, class_key_1, class_key_2, constant_string_value)
  VALUES ('OIL_VOL', 'WELL_DAY_PROD', 'SOURCE', 'KEY_1', 'KEY_2', 'import');
INSERT INTO class_attribute (class_name, attribute_name, data_type) VALUES ('WELL_DAY_PROD', 'SOURCE', 'STRING');
