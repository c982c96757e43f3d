-- A generated class keyed by a BOOLEAN, an INTEGER and a DATE as well as its daytime.
INSERT INTO class (class_name, class_type, include_webservice) VALUES ('TANK_READING', 'DATA', 'Y');
INSERT INTO dao_meta (class_name, property_name, data_type, is_key, source_name, date_handeling) VALUES ('TANK_READING', 'METERED', 'BOOLEAN', 'Y', 'DV_TANK_READING', 'NONE');
INSERT INTO dao_meta (class_name, property_name, data_type, is_key, source_name, date_handeling) VALUES ('TANK_READING', 'TANK_NO', 'INTEGER', 'Y', 'DV_TANK_READING', 'NONE');
INSERT INTO dao_meta (class_name, property_name, data_type, is_key, source_name, date_handeling) VALUES ('TANK_READING', 'READ_DATE', 'DATE', 'Y', 'DV_TANK_READING', 'NONE');
INSERT INTO dao_meta (class_name, property_name, data_type, is_key, source_name, date_handeling) VALUES ('TANK_READING', 'DAYTIME', 'DATE', 'Y', 'DV_TANK_READING', 'NONE');
INSERT INTO dao_meta (class_name, property_name, data_type, source_name, date_handeling) VALUES ('TANK_READING', 'LEVEL_M', 'NUMBER', 'DV_TANK_READING', 'NONE');
