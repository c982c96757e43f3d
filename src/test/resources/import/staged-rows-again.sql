-- The staged rows again, from file PROD_CSV_again.csv.
INSERT INTO imp_staging (interface_code, code, ec_key, file_name, staging_row, staging_column, staging_type, key_1, key_2, value_number, value_string)
  VALUES ('PROD_CSV', 'OIL', 'OIL_VOL', 'PROD_CSV_again.csv', 1, 1, 'TABLE', 'W1', '2026-01-31T00:00:00', 10, NULL);
INSERT INTO imp_staging (interface_code, code, ec_key, file_name, staging_row, staging_column, staging_type, key_1, key_2, value_number, value_string)
  VALUES ('PROD_CSV', 'OIL', 'OIL_VOL', 'PROD_CSV_again.csv', 2, 1, 'TABLE', 'W2', '2026-01-31T00:00:00', 20, NULL);
INSERT INTO imp_staging (interface_code, code, ec_key, file_name, staging_row, staging_column, staging_type, key_1, key_2, value_number, value_string)
  VALUES ('PROD_CSV', 'COMMENT', 'WELL_COMMENT', 'PROD_CSV_again.csv', 1, 1, 'TABLE', 'W1', '2026-01-31T00:00:00', NULL, 'a');
INSERT INTO imp_staging (interface_code, code, ec_key, file_name, staging_row, staging_column, staging_type, key_1, key_2, value_number, value_string)
  VALUES ('PROD_CSV', 'COMMENT', 'WELL_COMMENT', 'PROD_CSV_again.csv', 2, 1, 'TABLE', 'W2', '2026-01-31T00:00:00', NULL, 'b');
