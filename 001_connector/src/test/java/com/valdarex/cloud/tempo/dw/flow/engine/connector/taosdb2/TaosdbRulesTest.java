package com.valdarex.cloud.tempo.dw.flow.engine.connector.taosdb2;

import com.valdarex.cloud.tempo.dw.flow.engine.connector.taosdb.base.internal.connection.TaosdbConnectionProviderImpl;
import com.valdarex.cloud.tempo.dw.flow.engine.connector.taosdb.base.option.TaosConnectConfigs;
import com.valdarex.cloud.tempo.dw.flow.engine.connector.taosdb.base.source.TaosdbTestJobs;
import com.valdarex.cloud.tempo.dw.flow.engine.connector.taosdb.base.util.TaosdbConnectionUtils;
import com.valdarex.cloud.tempo.dw.flow.engine.connector.taosdb.base.util.TaosdbSqlUtils;
import com.valdarex.cloud.tempo.dw.flow.engine.connector.taosdb2.converter.Taosdb2RowConverter;

import java.util.Arrays;

import org.apache.flink.table.api.EnvironmentSettings;
import org.apache.flink.table.api.TableEnvironment;
import org.apache.flink.table.types.logical.DateType;
import org.apache.flink.table.types.logical.DecimalType;
import org.apache.flink.table.types.logical.RowType;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Rules that need no server: options, driver choice, version parsing, SQL text, converters. */
class TaosdbRulesTest {

    private static final String URL = "'url' = 'jdbc:TAOS-RS://127.0.0.1:6041/power'";
    private static final String LOGIN = "'username' = 'root', 'password' = 'taosdata', ";

    /** Plans a scan of a table with the given options, as Flink calls the factory; "ok" or the failure. */
    private static String plan(String options) {
        TableEnvironment tableEnv = TableEnvironment.create(EnvironmentSettings.inBatchMode());
        tableEnv.executeSql("CREATE TABLE t (ts TIMESTAMP(3), v INT) WITH ('connector' = 'taos-db', " + options + ")");
        try {
            tableEnv.explainSql("SELECT * FROM t");
            return "ok";
        } catch (Exception e) {
            return TaosdbTestJobs.failure(e);
        }
    }

    @Test
    void factoryChecksOptions() {
        assertEquals("ok", plan(LOGIN + URL + ", 'table-sql' = 'SELECT ts, v FROM power.t', "
                + "'url-properties.timestampFormat' = 'TIMESTAMP'"));
        assertTrue(plan(LOGIN + "'url' = 'jdbc:mysql://127.0.0.1/power', 'table-sql' = 'x'")
                .contains("jdbc:mysql://127.0.0.1/power not is taosdb uri"));
        assertTrue(plan(LOGIN + URL + ", 'table-name' = ' '").contains("must configure one"));
        assertTrue(plan(LOGIN + URL + ", 'table-sql' = 'x', 'fetch-size' = '10'").contains("Unsupported options"));
        assertTrue(plan("'username' = 'root', " + URL + ", 'table-sql' = 'x'").contains("Missing required options"));
    }

    @Test
    void urlSchemeWithoutDriverIsRefused() {
        TaosConnectConfigs configs = TaosConnectConfigs.builder()
                .url("jdbc:taos-rs://127.0.0.1:6041/power").username("root").password("taosdata").build();
        assertThrows(ClassNotFoundException.class, () -> new TaosdbConnectionProviderImpl(configs).getOrEstablishConnection());
    }

    @Test
    void versionParsing() {
        assertEquals(2, TaosdbConnectionUtils.getDatabaseMajorVersion("2.3.0.0"));
        assertEquals(3, TaosdbConnectionUtils.getDatabaseMinorVersion("2.3.0.0"));
        assertEquals(0, TaosdbConnectionUtils.getDatabaseMajorVersion("2.3.0"));
        assertEquals(0, TaosdbConnectionUtils.getDatabaseMinorVersion("2.x.0.0"));
        assertEquals(0, TaosdbConnectionUtils.getDatabaseMajorVersion(null));
    }

    @Test
    void generatedSql() {
        assertEquals("SELECT ts, v FROM `power`.`meters` LIMIT 10", TaosdbSqlUtils.getTableNameSelectFromStatementWithLimit(
                "power", "meters", Arrays.asList("ts", "v"), 10L, true));
        assertEquals("SELECT ts FROM power.meters", TaosdbSqlUtils.getTableNameSelectFromStatementWithLimit(
                "power", "meters", Arrays.asList("ts"), null, false));
    }

    @Test
    void converterRefusesUnlistedTypes() {
        assertThrows(UnsupportedOperationException.class, () -> new Taosdb2RowConverter(RowType.of(new DecimalType(10, 2))));
        assertThrows(UnsupportedOperationException.class, () -> new Taosdb2RowConverter(RowType.of(new DateType())));
    }
}
