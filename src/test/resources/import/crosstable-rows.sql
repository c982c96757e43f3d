-- A CROSSTABLE section of interface PROD_XTAB: oil of wells (rows) by day (columns), 2 wells x 2 days.
INSERT INTO imp_source_mapping (interface_code, code, name, type, value_type) VALUES ('PROD_XTAB', 'WELLS', 'Well', 'KEY_LIST', 'STRING');
INSERT INTO imp_source_mapping (interface_code, code, name, type, value_type) VALUES ('PROD_XTAB', 'DAYS', 'Day', 'KEY_LIST', 'STRING');
INSERT INTO imp_source_mapping (interface_code, code, name, type, value_type, key_1, key_2)
  VALUES ('PROD_XTAB', 'OIL', 'Oil', 'DATA', 'NUMBER', 'ROWS:WELLS', 'COLUMNS:DAYS');
INSERT INTO imp_staging (interface_code, code, file_name, staging_row, staging_column, staging_type, key_1, key_2, value_number)
  VALUES ('PROD_XTAB', 'OIL', 'xtab.csv', 1, 1, 'CROSSTABLE', 'W1', 'D1', 11);
INSERT INTO imp_staging (interface_code, code, file_name, staging_row, staging_column, staging_type, key_1, key_2, value_number)
  VALUES ('PROD_XTAB', 'OIL', 'xtab.csv', 1, 2, 'CROSSTABLE', 'W1', 'D2', 12);
INSERT INTO imp_staging (interface_code, code, file_name, staging_row, staging_column, staging_type, key_1, key_2, value_number)
  VALUES ('PROD_XTAB', 'OIL', 'xtab.csv', 2, 1, 'CROSSTABLE', 'W2', 'D1', 21);
INSERT INTO imp_staging (interface_code, code, file_name, staging_row, staging_column, staging_type, key_1, key_2, value_number)
  VALUES ('PROD_XTAB', 'OIL', 'xtab.csv', 2, 2, 'CROSSTABLE', 'W2', 'D2', 22);
