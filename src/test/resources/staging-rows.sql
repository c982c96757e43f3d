-- Example staging rows: two of 30 days ago, one of today (status P), one approved of 30 days ago.
INSERT INTO imp_staging (interface_code, code, file_name, value_number, record_status, created_date)
  VALUES ('DEMO', 'OIL', 'old.csv', 1, 'P', SYSDATE - 30);
INSERT INTO imp_staging (interface_code, code, file_name, value_number, record_status, created_date)
  VALUES ('DEMO', 'GAS', 'old.csv', 2, 'P', SYSDATE - 30);
INSERT INTO imp_staging (interface_code, code, file_name, value_number, record_status, created_date)
  VALUES ('DEMO', 'OIL', 'new.csv', 3, 'P', SYSDATE);
INSERT INTO imp_staging (interface_code, code, file_name, value_number, record_status, created_date)
  VALUES ('DEMO', 'OIL', 'kept.csv', 4, 'A', SYSDATE - 30);
