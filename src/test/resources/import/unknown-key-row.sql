-- A staged oil row without its well.
INSERT INTO imp_staging (interface_code, code, ec_key, file_name, staging_row, staging_column, staging_type, key_1, key_2, value_number)
  VALUES ('PROD_CSV', 'OIL', 'OIL_VOL', 'PROD_CSV_staged.csv', 3, 1, 'TABLE', NULL, '2026-01-31T00:00:00', 30);
