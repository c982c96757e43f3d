-- Tables and views the integration jobs read and write, in their plainest form (Oracle types).

-- Job configurations of configtype DB: one row per action parameter (DatabaseJobConfigDAO).
CREATE TABLE action_job_config (
  job_config_no           NUMBER PRIMARY KEY,
  job_id                  VARCHAR2(64) NOT NULL,
  job_action_no           NUMBER NOT NULL,
  job_action_class        VARCHAR2(512) NOT NULL,
  param_name              VARCHAR2(128),
  param_value             VARCHAR2(4000),
  transport_component_ind VARCHAR2(1)
);

-- Staged values of imported files.
CREATE TABLE imp_staging (
  imp_staging_no    NUMBER PRIMARY KEY,
  interface_code    VARCHAR2(64),
  code              VARCHAR2(64),
  ec_key            VARCHAR2(64),
  file_name         VARCHAR2(512),
  staging_row       NUMBER,
  staging_column    NUMBER,
  staging_type      VARCHAR2(32),
  key_1 VARCHAR2(240), key_2 VARCHAR2(240), key_3 VARCHAR2(240), key_4 VARCHAR2(240), key_5 VARCHAR2(240),
  key_6 VARCHAR2(240), key_7 VARCHAR2(240), key_8 VARCHAR2(240), key_9 VARCHAR2(240), key_10 VARCHAR2(240),
  value_number      NUMBER,
  value_date        DATE,
  value_string      VARCHAR2(4000),
  record_status     VARCHAR2(1),
  created_by        VARCHAR2(30),
  created_date      DATE DEFAULT SYSDATE,
  last_updated_date DATE
);
