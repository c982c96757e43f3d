-- Example tag collection: source system RND has tags T1 and T2 sampled every minute for an hour;
-- their averages over 15 minutes go (converted from SM3 to BBL) to attribute VOL of class
-- TAG_VALUE, keyed by object code (W1, W2) and DAYTIME.
INSERT INTO is_source_tag (source_id, tag_id, source_interval, source_function, start_time, end_time)
  VALUES ('RND', 'T1', 60, 'AVG', TIMESTAMP '2026-01-01 00:00:00', TIMESTAMP '2026-01-01 01:00:00');
INSERT INTO is_source_tag (source_id, tag_id, source_interval, source_function, start_time, end_time)
  VALUES ('RND', 'T2', 60, 'AVG', TIMESTAMP '2026-01-01 00:00:00', TIMESTAMP '2026-01-01 01:00:00');
INSERT INTO is_target_tag (source_id, tag_id, target_tag_id, target_interval, target_function, data_class, attribute,
    from_unit, to_unit, use_summertime, minimum_samples, target_datetime, target_time_correction, pk_attr_1, pk_val_1)
  VALUES ('RND', 'T1', 'TT1', 900, 'AVG', 'TAG_VALUE', 'VOL', 'SM3', 'BBL', 'N', 1, 'DAYTIME', 0, 'OBJECT_CODE', 'W1');
INSERT INTO is_target_tag (source_id, tag_id, target_tag_id, target_interval, target_function, data_class, attribute,
    from_unit, to_unit, use_summertime, minimum_samples, target_datetime, target_time_correction, pk_attr_1, pk_val_1)
  VALUES ('RND', 'T2', 'TT2', 900, 'AVG', 'TAG_VALUE', 'VOL', 'SM3', 'BBL', 'N', 1, 'DAYTIME', 0, 'OBJECT_CODE', 'W2');
INSERT INTO trans_target_time (target_tagid, last_transfer) VALUES ('TT1', TIMESTAMP '2026-01-01 00:00:00');
INSERT INTO trans_target_time (target_tagid, last_transfer) VALUES ('TT2', TIMESTAMP '2026-01-01 00:00:00');
INSERT INTO class (class_name, class_type) VALUES ('TAG_VALUE', 'DATA');
INSERT INTO class_attribute (class_name, attribute_name, key_no, data_type) VALUES ('TAG_VALUE', 'OBJECT_CODE', 1, 'STRING');
INSERT INTO class_attribute (class_name, attribute_name, key_no, data_type) VALUES ('TAG_VALUE', 'DAYTIME', 2, 'DATE');
INSERT INTO class_attribute (class_name, attribute_name, data_type, unit) VALUES ('TAG_VALUE', 'VOL', 'NUMBER', 'BBL');
DELETE FROM tv_unit_conversion WHERE from_unit = 'SM3' AND to_unit = 'BBL';
INSERT INTO tv_unit_conversion (from_unit, to_unit, factor) VALUES ('SM3', 'BBL', 6.29);
CREATE TABLE IF NOT EXISTS dv_tag_value (object_code VARCHAR2(64), daytime DATE, vol NUMBER,
  record_status VARCHAR2(1) DEFAULT 'P', created_by VARCHAR2(30) DEFAULT 'ecissystem', last_updated_by VARCHAR2(30), PRIMARY KEY (object_code, daytime));
DELETE FROM dv_tag_value;
