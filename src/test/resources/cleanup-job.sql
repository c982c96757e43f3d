-- Example job configuration of configtype DB: the staging clean-up as job CLEANUP.
INSERT INTO action_job_config VALUES (1, 'CLEANUP', 1, 'com.ec.ecdm.is.advancedexcel.staging.jobaction.StagingJobActionTargetCleanUp', 'MAX_NUMBER_OF_FILES', '100', 'N');
INSERT INTO action_job_config VALUES (2, 'CLEANUP', 1, 'com.ec.ecdm.is.advancedexcel.staging.jobaction.StagingJobActionTargetCleanUp', 'MAX_NUMBER_OF_ROWS', '0', 'N');
INSERT INTO action_job_config VALUES (3, 'CLEANUP', 1, 'com.ec.ecdm.is.advancedexcel.staging.jobaction.StagingJobActionTargetCleanUp', 'NUMBER_OF_DAYS', '10', 'N');
INSERT INTO action_job_config VALUES (4, 'CLEANUP', 1, 'com.ec.ecdm.is.advancedexcel.staging.jobaction.StagingJobActionTargetCleanUp', 'STATUS', 'P', NULL);
