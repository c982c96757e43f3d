-- User exits of PROD_CSV: a JAVA class before staging and a PL/SQL procedure after it, on the OIL rows.
UPDATE imp_source_mapping SET pre_ue_type = 'JAVA', pre_ue_path = 'testsupport.RecordingUserExit',
  post_ue_type = 'PLSQL', post_ue_path = 'UE_LOG_ROW' WHERE imp_source_mapping_no = 103;
CREATE ALIAS IF NOT EXISTS UE_LOG_ROW FOR "testsupport.RecordingUserExit.plsql";
