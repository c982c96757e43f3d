-- PROD_CSV writes row by row.
UPDATE imp_source_interface SET transaction_type = 'ROW' WHERE interface_code = 'PROD_CSV';
UPDATE imp_staging SET record_status = 'P';
