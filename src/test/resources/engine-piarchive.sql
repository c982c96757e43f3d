-- A PI archive (database piarchive: its tables are named piarchive..<table>) that H2 answers for the
-- PI JDBC adapter: P1 and P'1 every minute of 2026-07-01 00:00-00:29, the value types it casts to and the
-- SQL function DATE it bounds times with. It also stands in for the SQL Server linked server PILINK
-- that the PI JDBC adapter over a linked server names: OPENQUERY passes the PI statement on to the archive.
CREATE DOMAIN IF NOT EXISTS float64 AS DOUBLE PRECISION;
CREATE DOMAIN IF NOT EXISTS float32 AS REAL;
CREATE ALIAS IF NOT EXISTS "DATE" AS $$ java.sql.Timestamp date(String iso) { return java.sql.Timestamp.valueOf(iso.replace('T', ' ')); } $$;
CREATE CONSTANT IF NOT EXISTS PILINK VALUE 'PILINK';
CREATE ALIAS IF NOT EXISTS OPENQUERY AS $$ java.sql.ResultSet openquery(java.sql.Connection c, String server, String sql) throws java.sql.SQLException { return c.createStatement().executeQuery(sql); } $$;
CREATE TABLE IF NOT EXISTS picomp2 (tag VARCHAR(40), "VALUE" DOUBLE, "TIME" TIMESTAMP, __utctime TIMESTAMP, status INT);
DELETE FROM picomp2;
INSERT INTO picomp2 SELECT tag, 30 + MOD(x, 3), t, t, 0 FROM (VALUES 'P1', 'P''1') tags(tag), (SELECT x, DATEADD(MINUTE, x, TIMESTAMP '2026-07-01 00:00:00') t FROM SYSTEM_RANGE(0, 29));
