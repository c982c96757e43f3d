-- PROD_CSV only inserts; its staged rows are pending again.
UPDATE imp_source_interface SET type = 'INSERT' WHERE interface_code = 'PROD_CSV';
UPDATE imp_staging SET record_status = 'P';
