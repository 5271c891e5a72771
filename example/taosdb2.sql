-- taosdb2 connector (TDengine 2.x over REST), against the REST stand-in on port 6041
CREATE TABLE meters (
  ts TIMESTAMP(3),
  phase FLOAT,
  voltage INT,
  location STRING
) WITH (
  'connector' = 'taos-db',
  'url' = 'jdbc:TAOS-RS://127.0.0.1:6041/power',
  'username' = 'root',
  'password' = 'taosdata',
  'database-name' = 'power',
  'table-name' = 'meters',
  'scan.rows-limit' = '3'
);

SELECT * FROM meters;

CREATE TABLE high_voltage (
  ts TIMESTAMP(3),
  voltage INT,
  location STRING
) WITH (
  'connector' = 'taos-db',
  'url' = 'jdbc:TAOS-RS://127.0.0.1:6041/power',
  'username' = 'root',
  'password' = 'taosdata',
  'table-sql' = 'SELECT ts, voltage, location FROM power.meters WHERE voltage > 220'
);

SELECT * FROM high_voltage;
