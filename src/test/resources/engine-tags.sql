-- Example engine tag collection: source system CSV_TAGS has tags E1 and E2 sampled every minute;
-- their averages over 15 minutes go (SM3 to BBL) to attribute VOL of class TAG_VALUE for wells W1
-- and W2 (the class of tags.sql).
INSERT INTO is_source_tag (source_id, tag_id, source_interval, source_function, target_function, source_delay, time_zone_region,
    target_time_correction, start_time, end_time)
  VALUES ('CSV_TAGS', 'E1', 60, 'SAMPLE', 'AVG', 0, 'UTC', 0, TIMESTAMP '2026-01-01 00:00:00', NULL);
INSERT INTO is_source_tag (source_id, tag_id, source_interval, source_function, target_function, source_delay, time_zone_region,
    target_time_correction, start_time, end_time)
  VALUES ('CSV_TAGS', 'E2', 60, 'SAMPLE', 'AVG', 0, 'UTC', 0, TIMESTAMP '2026-01-01 00:00:00', NULL);
INSERT INTO is_target_tag (source_id, tag_id, target_tag_id, target_interval, target_function, data_class, attribute,
    from_unit, to_unit, use_summertime, minimum_samples, target_datetime, target_time_correction, time_zone_region, pk_attr_1, pk_val_1)
  VALUES ('CSV_TAGS', 'E1', 'ET1', 900, 'AVG', 'TAG_VALUE', 'VOL', 'SM3', 'BBL', 'N', 1, 'DAYTIME', 0, 'UTC', 'OBJECT_CODE', 'W1');
INSERT INTO is_target_tag (source_id, tag_id, target_tag_id, target_interval, target_function, data_class, attribute,
    from_unit, to_unit, use_summertime, minimum_samples, target_datetime, target_time_correction, time_zone_region, pk_attr_1, pk_val_1)
  VALUES ('CSV_TAGS', 'E2', 'ET2', 900, 'AVG', 'TAG_VALUE', 'VOL', 'SM3', 'BBL', 'N', 1, 'DAYTIME', 0, 'UTC', 'OBJECT_CODE', 'W2');
-- The transfer template of their target tags: a period written again overwrites the row, whoever wrote it.
INSERT INTO trans_template (template_no, overwrite_user, overwrite_status) VALUES (1, 'Y', 'P');
INSERT INTO trans_mapping (source_id, tag_id, template_no) VALUES ('CSV_TAGS', 'ET1', 1);
INSERT INTO trans_mapping (source_id, tag_id, template_no) VALUES ('CSV_TAGS', 'ET2', 1);
INSERT INTO trans_target_time (target_tagid, last_transfer) VALUES ('ET1', TIMESTAMP '2026-01-01 00:00:00');
INSERT INTO trans_target_time (target_tagid, last_transfer) VALUES ('ET2', TIMESTAMP '2026-01-01 00:00:00');
INSERT INTO v_daylight_saving_changes VALUES ('UTC', TIMESTAMP '2000-01-01 00:00:00', 0);
-- eve may change TAG_VALUE through her role.
INSERT INTO t_basis_object (object_id, app_id, object_type, object_name) VALUES (1, 1, 'CLASS', 'TAG_VALUE');
INSERT INTO t_basis_access (object_id, app_id, role_id, level_id) VALUES (1, 1, 'OPERATOR', 60);
INSERT INTO t_basis_userrole (role_id, user_id) VALUES ('OPERATOR', 'eve');
-- Source system TAG_JDBC: tag J1 of the outside database (engine-source.sql), averaged for well J1W.
INSERT INTO is_source_tag (source_id, tag_id, source_interval, source_function, target_function, source_delay, time_zone_region,
    target_time_correction, start_time)
  VALUES ('TAG_JDBC', 'J1', 60, 'SAMPLE', 'AVG', 0, 'UTC', 0, TIMESTAMP '2026-05-01 00:00:00');
INSERT INTO is_target_tag (source_id, tag_id, target_tag_id, target_interval, target_function, data_class, attribute,
    from_unit, to_unit, use_summertime, minimum_samples, target_datetime, target_time_correction, time_zone_region, pk_attr_1, pk_val_1)
  VALUES ('TAG_JDBC', 'J1', 'JT1', 900, 'AVG', 'TAG_VALUE', 'VOL', 'SM3', 'BBL', 'N', 1, 'DAYTIME', 0, 'UTC', 'OBJECT_CODE', 'J1W');
INSERT INTO trans_target_time (target_tagid, last_transfer) VALUES ('JT1', TIMESTAMP '2026-05-01 00:00:00');
-- Source system IP21: tag I1 of the IP21 history (engine-source.sql), averaged for well I1W.
INSERT INTO is_source_tag (source_id, tag_id, source_interval, source_function, target_function, source_delay, time_zone_region,
    target_time_correction, start_time)
  VALUES ('IP21', 'I1', 60, 'SAMPLE', 'AVG', 0, 'UTC', 0, TIMESTAMP '2026-06-01 00:00:00');
INSERT INTO is_target_tag (source_id, tag_id, target_tag_id, target_interval, target_function, data_class, attribute,
    from_unit, to_unit, use_summertime, minimum_samples, target_datetime, target_time_correction, time_zone_region, pk_attr_1, pk_val_1)
  VALUES ('IP21', 'I1', 'IT1', 900, 'AVG', 'TAG_VALUE', 'VOL', 'SM3', 'BBL', 'N', 1, 'DAYTIME', 0, 'UTC', 'OBJECT_CODE', 'I1W');
INSERT INTO trans_target_time (target_tagid, last_transfer) VALUES ('IT1', TIMESTAMP '2026-06-01 00:00:00');
-- Source system PI_JDBC: tag P1 of the PI archive (engine-piarchive.sql), averaged for well P1W.
INSERT INTO is_source_tag (source_id, tag_id, source_interval, source_function, target_function, source_delay, time_zone_region,
    target_time_correction, start_time)
  VALUES ('PI_JDBC', 'P1', 60, 'SAMPLE', 'AVG', 0, 'UTC', 0, TIMESTAMP '2026-07-01 00:00:00');
INSERT INTO is_target_tag (source_id, tag_id, target_tag_id, target_interval, target_function, data_class, attribute,
    from_unit, to_unit, use_summertime, minimum_samples, target_datetime, target_time_correction, time_zone_region, pk_attr_1, pk_val_1)
  VALUES ('PI_JDBC', 'P1', 'PT1', 900, 'AVG', 'TAG_VALUE', 'VOL', 'SM3', 'BBL', 'N', 1, 'DAYTIME', 0, 'UTC', 'OBJECT_CODE', 'P1W');
INSERT INTO trans_target_time (target_tagid, last_transfer) VALUES ('PT1', TIMESTAMP '2026-07-01 00:00:00');
-- and its tag P'1, whose name holds a quote, averaged for well P3W.
INSERT INTO is_source_tag (source_id, tag_id, source_interval, source_function, target_function, source_delay, time_zone_region,
    target_time_correction, start_time)
  VALUES ('PI_JDBC', 'P''1', 60, 'SAMPLE', 'AVG', 0, 'UTC', 0, TIMESTAMP '2026-07-01 00:00:00');
INSERT INTO is_target_tag (source_id, tag_id, target_tag_id, target_interval, target_function, data_class, attribute,
    from_unit, to_unit, use_summertime, minimum_samples, target_datetime, target_time_correction, time_zone_region, pk_attr_1, pk_val_1)
  VALUES ('PI_JDBC', 'P''1', 'PT3', 900, 'AVG', 'TAG_VALUE', 'VOL', 'SM3', 'BBL', 'N', 1, 'DAYTIME', 0, 'UTC', 'OBJECT_CODE', 'P3W');
INSERT INTO trans_target_time (target_tagid, last_transfer) VALUES ('PT3', TIMESTAMP '2026-07-01 00:00:00');
-- Source system PI_LINKED: the same tag P1 through the archive's linked server, averaged for well P2W.
INSERT INTO is_source_tag (source_id, tag_id, source_interval, source_function, target_function, source_delay, time_zone_region,
    target_time_correction, start_time)
  VALUES ('PI_LINKED', 'P1', 60, 'SAMPLE', 'AVG', 0, 'UTC', 0, TIMESTAMP '2026-07-01 00:00:00');
INSERT INTO is_target_tag (source_id, tag_id, target_tag_id, target_interval, target_function, data_class, attribute,
    from_unit, to_unit, use_summertime, minimum_samples, target_datetime, target_time_correction, time_zone_region, pk_attr_1, pk_val_1)
  VALUES ('PI_LINKED', 'P1', 'PT2', 900, 'AVG', 'TAG_VALUE', 'VOL', 'SM3', 'BBL', 'N', 1, 'DAYTIME', 0, 'UTC', 'OBJECT_CODE', 'P2W');
INSERT INTO trans_mapping (source_id, tag_id, template_no) VALUES ('PI_LINKED', 'PT2', 1);
INSERT INTO trans_target_time (target_tagid, last_transfer) VALUES ('PT2', TIMESTAMP '2026-07-01 00:00:00');
-- TAG_VALUE is also changed on a screen, /tags/values, which eve's role may use.
INSERT INTO business_function (bf_code, url) VALUES ('TAGS', '/tags');
INSERT INTO bf_component (bf_component_no, bf_code, class_name, url) VALUES (1, 'TAGS', 'TAG_VALUE', '/values');
INSERT INTO t_basis_object (object_id, app_id, object_type, object_name) VALUES (2, 1, 'URL', '/tags/values');
INSERT INTO t_basis_access (object_id, app_id, role_id, level_id) VALUES (2, 1, 'OPERATOR', 60);
