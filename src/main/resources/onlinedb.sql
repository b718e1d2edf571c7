-- The onlinedb schema and the stored functions that RoDialect maps FIRST_DAY_OF_WEEK and
-- FIRST_DAY_OF_MONTH to. Load it into the server once: mariadb < onlinedb.sql
CREATE DATABASE IF NOT EXISTS onlinedb;

-- The first day of the date's month.
DROP FUNCTION IF EXISTS onlinedb.FIRST_DAY_OF_MONTH;
CREATE FUNCTION onlinedb.FIRST_DAY_OF_MONTH(d DATETIME) RETURNS DATE DETERMINISTIC
    RETURN DATE_SUB(DATE(d), INTERVAL DAYOFMONTH(d) - 1 DAY);

-- The first day of the date's week, a week starting on Sunday as WEEK() counts it.
DROP FUNCTION IF EXISTS onlinedb.FIRST_DAY_OF_WEEK;
CREATE FUNCTION onlinedb.FIRST_DAY_OF_WEEK(d DATETIME) RETURNS DATE DETERMINISTIC
    RETURN DATE_SUB(DATE(d), INTERVAL DAYOFWEEK(d) - 1 DAY);
