-- Example XML interface PROD_XML: the day (key value), the wells (key list) and their oil volumes
-- (data, keyed by well and day), as attributes of the file's elements (origins <element>.<attribute>).
INSERT INTO imp_source_interface (interface_code, type, source_type, transaction_type, staging_validation_ind)
  VALUES ('PROD_XML', 'INSERT_UPDATE', 'XML', 'JOB', 'N');
INSERT INTO imp_source_mapping (imp_source_mapping_no, interface_code, code, sort_order, path_origin, type, value_type)
  VALUES (400, 'PROD_XML', 'DAY', 10, 'production.day', 'KEY_VALUE', 'DATE');
INSERT INTO imp_source_mapping (imp_source_mapping_no, interface_code, code, sort_order, path_origin, type, value_type)
  VALUES (402, 'PROD_XML', 'WELLS', 20, 'well.name', 'KEY_LIST', 'STRING');
INSERT INTO imp_source_mapping (imp_source_mapping_no, interface_code, code, sort_order, path_origin, type, value_type, staging_group, ec_key, key_1, key_2)
  VALUES (401, 'PROD_XML', 'OIL', 30, 'well.oil', 'DATA', 'NUMBER', 'PROD', 'OIL_VOL', 'ROWS:WELLS', 'DAY');
INSERT INTO tv_imp_source_xml_path (imp_source_mapping_no, path, sort_order) VALUES (400, '/production[@day]', 1);
INSERT INTO tv_imp_source_xml_path (imp_source_mapping_no, path, sort_order) VALUES (402, '/production/well[@name]', 1);
INSERT INTO tv_imp_source_xml_path (imp_source_mapping_no, path, sort_order) VALUES (401, '/production/well[@oil]', 1);
