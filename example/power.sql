-- Seed for the stand-ins' data folder: sqlite3 example/data/power.db < example/power.sql
-- Timestamps are epoch milliseconds, as the stand-ins keep them.
DROP TABLE IF EXISTS meters;
CREATE TABLE meters (ts TIMESTAMP, phase FLOAT, voltage INT, location NCHAR(64));
INSERT INTO meters VALUES (1767225600000, 0.31, 219, 'Beijing.Chaoyang');
INSERT INTO meters VALUES (1767225601000, 0.33, 218, 'Beijing.Haidian');
INSERT INTO meters VALUES (1767225602000, 0.32, 221, 'Shanghai.Pudong');
INSERT INTO meters VALUES (1767225603000, 0.35, 223, 'Shenzhen.Futian');
