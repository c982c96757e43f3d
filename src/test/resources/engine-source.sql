-- The outside database of the JDBC examples (run/srcdb, user sa): volumes of wells by day, marked
-- when transferred, and a historian's table of tag samples (J1 every minute of 2026-05-01 00:00-00:29).
CREATE TABLE IF NOT EXISTS src_vol (object_code VARCHAR(20), daytime TIMESTAMP, vol NUMBER, transferred VARCHAR(1));
DELETE FROM src_vol;
INSERT INTO src_vol (object_code, daytime, vol) VALUES ('W1', TIMESTAMP '2026-03-01 00:00:00', 3.5),
  ('W2', TIMESTAMP '2026-03-01 00:00:00', 4.5), ('X9', TIMESTAMP '2026-03-01 00:00:00', 9);
CREATE TABLE IF NOT EXISTS src_tag (tag_id VARCHAR(40), daytime TIMESTAMP, val NUMBER, quality NUMBER);
DELETE FROM src_tag;
INSERT INTO src_tag SELECT 'J1', DATEADD(MINUTE, x, TIMESTAMP '2026-05-01 00:00:00'), 10 + MOD(x, 3), 0 FROM SYSTEM_RANGE(0, 29);
-- An IP21 history (I1 every minute of 2026-06-01 00:00-00:29) and its aggregates, with the SQL
-- function ISO8601 the IP21 adapter selects its times with.
CREATE TABLE IF NOT EXISTS history (name VARCHAR(40), "VALUE" DOUBLE, ts TIMESTAMP, status INT);
DELETE FROM history;
INSERT INTO history SELECT 'I1', 20 + MOD(x, 3), DATEADD(MINUTE, x, TIMESTAMP '2026-06-01 00:00:00'), 0 FROM SYSTEM_RANGE(0, 29);
CREATE TABLE IF NOT EXISTS aggregates (name VARCHAR(40), "SUM" DOUBLE, "AVG" DOUBLE, "MIN" DOUBLE, "MAX" DOUBLE, ts TIMESTAMP, ts_start TIMESTAMP, ts_end TIMESTAMP, period VARCHAR(20), status INT);
CREATE ALIAS IF NOT EXISTS ISO8601 AS $$ String iso8601(java.sql.Timestamp ts) { return new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(ts); } $$;
