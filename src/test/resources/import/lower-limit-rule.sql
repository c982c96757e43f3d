-- Staging validation on PROD_CSV: oil below 15 is an error.
UPDATE imp_source_interface SET staging_validation_ind = 'Y' WHERE interface_code = 'PROD_CSV';
INSERT INTO imp_validation_rule (imp_source_mapping_no, rule_name, value_number, exception_level, sort_order)
  VALUES (103, 'LOWER_LIMIT', 15, 'ERROR', 1);
