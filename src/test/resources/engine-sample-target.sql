-- E1 passes every sample to its targets, for wells W1 and W3, instead of 15-minute averages.
UPDATE is_source_tag SET target_function = 'SAMPLE' WHERE tag_id = 'E1';
UPDATE is_target_tag SET target_function = 'SAMPLE' WHERE tag_id = 'E1';
INSERT INTO is_target_tag (source_id, tag_id, target_tag_id, target_interval, target_function, data_class, attribute,
    from_unit, to_unit, use_summertime, minimum_samples, target_datetime, target_time_correction, time_zone_region, pk_attr_1, pk_val_1)
  VALUES ('CSV_TAGS', 'E1', 'ET3', 900, 'SAMPLE', 'TAG_VALUE', 'VOL', 'SM3', 'BBL', 'N', 1, 'DAYTIME', 0, 'UTC', 'OBJECT_CODE', 'W3');
INSERT INTO trans_mapping (source_id, tag_id, template_no) VALUES ('CSV_TAGS', 'ET3', 1);
INSERT INTO trans_target_time (target_tagid, last_transfer) VALUES ('ET3', TIMESTAMP '2026-01-01 00:00:00');
