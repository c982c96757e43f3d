-- E1 passes every sample to its target instead of 15-minute averages.
UPDATE is_source_tag SET target_function = 'SAMPLE' WHERE tag_id = 'E1';
UPDATE is_target_tag SET target_function = 'SAMPLE' WHERE tag_id = 'E1';
