-- A PROD_CSV file stored in the database, for FILE_DROP_SERVICE=DB.
INSERT INTO imp_source_interface_file (interface_code, file_name, file_no, file_content, created_by)
  VALUES ('PROD_CSV', 'PROD_CSV_stored.csv', 900, FILE_READ('src/test/resources/import/PROD_CSV_202601.csv'), 'bob');
