-- The well lists of PROD_CSV and PROD_FIX end on the 600th well, so a file is read in two chunks.
UPDATE imp_source_path SET path_param_1 = 'W600' WHERE imp_source_mapping_no = 102 AND type = 'LOWER_RIGHT';
UPDATE imp_source_path SET path_param_2 = '599' WHERE imp_source_mapping_no = 202 AND type = 'LOWER_RIGHT';
