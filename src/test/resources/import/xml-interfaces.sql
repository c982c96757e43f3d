-- Example XML interface PROD_XML (for the preview): the wells' oil attributes.
INSERT INTO imp_source_interface (interface_code, type, source_type, transaction_type, staging_validation_ind)
  VALUES ('PROD_XML', 'INSERT_UPDATE', 'XML', 'JOB', 'N');
INSERT INTO imp_source_mapping (imp_source_mapping_no, interface_code, code, sort_order, type, value_type, ec_key)
  VALUES (401, 'PROD_XML', 'OIL', 10, 'DATA', 'NUMBER', 'OIL_VOL');
INSERT INTO tv_imp_source_xml_path (imp_source_mapping_no, path, sort_order) VALUES (401, '/production/well[@oil]', 1);
