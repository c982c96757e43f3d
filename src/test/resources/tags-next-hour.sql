-- The source tags run one more hour.
UPDATE is_source_tag SET end_time = TIMESTAMP '2026-01-01 02:00:00';
