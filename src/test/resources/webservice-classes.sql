-- Example classes for the web services: WELL (an object class) and WELL_TEST (data of a well,
-- related to it by its OBJECT_ID), both offered as generated web services.
INSERT INTO class (class_name, class_type, include_webservice) VALUES ('WELL', 'OBJECT', 'Y');
INSERT INTO class_attribute (class_name, attribute_name, key_no, data_type) VALUES ('WELL', 'OBJECT_CODE', 1, 'STRING');
INSERT INTO class_attribute (class_name, attribute_name, data_type) VALUES ('WELL', 'NAME', 'STRING');
INSERT INTO class_attribute (class_name, attribute_name, data_type) VALUES ('WELL', 'DEPTH', 'NUMBER');
INSERT INTO class_attribute (class_name, attribute_name, data_type) VALUES ('WELL', 'START_DATE', 'DATE');
CREATE TABLE IF NOT EXISTS ov_well (object_code VARCHAR2(64) PRIMARY KEY, name VARCHAR2(240), depth NUMBER, start_date DATE);
DELETE FROM ov_well;
INSERT INTO ov_well (object_code, name, depth, start_date) VALUES ('W1', 'North one', 1200, DATE '2020-05-01');
INSERT INTO class (class_name, class_type, include_webservice, owner_class_name) VALUES ('WELL_TEST', 'DATA', 'Y', 'WELL');
INSERT INTO dao_meta (class_name, property_name, data_type, is_key, source_name, date_handeling) VALUES ('WELL', 'OBJECT_ID', 'STRING', 'Y', 'OV_WELL', 'NONE');
INSERT INTO dao_meta (class_name, property_name, data_type, source_name, date_handeling) VALUES ('WELL', 'NAME', 'STRING', 'OV_WELL', 'NONE');
INSERT INTO dao_meta (class_name, property_name, data_type, source_name, date_handeling) VALUES ('WELL', 'DEPTH', 'NUMBER', 'OV_WELL', 'NONE');
INSERT INTO dao_meta (class_name, property_name, data_type, is_key, source_name, date_handeling, rel_class_name, role_name)
  VALUES ('WELL_TEST', 'OBJECT_ID', 'STRING', 'Y', 'DV_WELL_TEST', 'OBJECT', 'WELL', 'WELL');
INSERT INTO dao_meta (class_name, property_name, data_type, is_key, source_name, date_handeling) VALUES ('WELL_TEST', 'DAYTIME', 'DATE', 'Y', 'DV_WELL_TEST', 'OBJECT');
INSERT INTO dao_meta (class_name, property_name, data_type, source_name, date_handeling) VALUES ('WELL_TEST', 'RATE', 'NUMBER', 'DV_WELL_TEST', 'OBJECT');
