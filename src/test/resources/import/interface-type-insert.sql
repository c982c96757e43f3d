-- PROD_CSV only inserts.
UPDATE imp_source_interface SET type = 'INSERT' WHERE interface_code = 'PROD_CSV';
