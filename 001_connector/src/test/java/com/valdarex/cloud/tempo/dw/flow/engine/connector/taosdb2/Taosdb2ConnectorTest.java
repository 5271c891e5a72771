package com.valdarex.cloud.tempo.dw.flow.engine.connector.taosdb2;

import com.valdarex.cloud.tempo.dw.flow.engine.connector.stubs.TaosRestServer;
import com.valdarex.cloud.tempo.dw.flow.engine.connector.taosdb.base.option.TaosConnectConfigs;
import com.valdarex.cloud.tempo.dw.flow.engine.connector.taosdb.base.option.TaosdbOptions;
import com.valdarex.cloud.tempo.dw.flow.engine.connector.taosdb.base.source.TaosdbTestJobs;
import com.valdarex.cloud.tempo.dw.flow.engine.connector.taosdb2.source.Taosdb2DynamicTableSource;

import java.sql.Timestamp;
import java.util.Arrays;
import java.util.List;

import org.apache.flink.configuration.Configuration;
import org.apache.flink.table.api.DataTypes;
import org.apache.flink.table.catalog.Column;
import org.apache.flink.table.catalog.ResolvedSchema;
import org.apache.flink.table.connector.source.DynamicTableSource;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static com.valdarex.cloud.tempo.dw.flow.engine.connector.taosdb.base.source.TaosdbTestJobs.TS;
import static com.valdarex.cloud.tempo.dw.flow.engine.connector.taosdb.base.source.TaosdbTestJobs.TYPE_COLUMNS;
import static com.valdarex.cloud.tempo.dw.flow.engine.connector.taosdb.base.source.TaosdbTestJobs.TYPE_ROWS;
import static com.valdarex.cloud.tempo.dw.flow.engine.connector.taosdb.base.source.TaosdbTestJobs.failure;
import static com.valdarex.cloud.tempo.dw.flow.engine.connector.taosdb.base.source.TaosdbTestJobs.scan;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The taosdb2 connector in a local Flink TableEnvironment, against the TDengine 2.x REST stand-in. */
class Taosdb2ConnectorTest {

    private static final String LOGIN = "'username' = 'root', 'password' = 'taosdata', ";

    private static TaosRestServer server;
    private static TaosRestServer oldServer;

    @BeforeAll
    static void startServers() throws Exception {
        server = new TaosRestServer(0, "root", "taosdata", "2.3.0.0");
        oldServer = new TaosRestServer(0, "root", "taosdata", "2.2.9.9");
        TaosdbTestJobs.write(url(server),
                "drop table if exists power.`d-1001`",
                "create table power.`d-1001` (ts timestamp, voltage int)",
                "insert into power.`d-1001` values (" + TS + ", 230)");
    }

    @AfterAll
    static void stopServers() {
        server.close();
        oldServer.close();
    }

    private static String url(TaosRestServer target) {
        return "jdbc:TAOS-RS://127.0.0.1:" + target.getPort() + "/power";
    }

    private static List<String> rows(TaosRestServer target, String columns, String options) throws Exception {
        return TaosdbTestJobs.rows(
                columns, "'url' = '" + url(target) + "', " + options);
    }

    @Test
    void scanByTableNameInDdlOrderWithLimit() throws Exception {
        assertEquals(Arrays.asList("+I[a, 219]", "+I[b, 221]"), rows(server, "location STRING, voltage INT",
                LOGIN + "'database-name' = 'power', 'table-name' = 'meters', 'scan.rows-limit' = '2'"));
    }

    @Test
    void namesBackquotedFromVersion23() throws Exception {
        String options = LOGIN + "'database-name' = 'power', 'table-name' = 'd-1001'";
        assertEquals(Arrays.asList("+I[230]"), rows(server, "voltage INT", options));
        Exception unquoted = assertThrows(Exception.class, () -> rows(oldServer, "voltage INT", options));
        assertTrue(failure(unquoted).contains("near \"-\": syntax error"), failure(unquoted));
    }

    @Test
    void scanBySqlStopsAtRowsLimit() throws Exception {
        assertEquals(Arrays.asList("+I[219]", "+I[221]"), rows(server, "voltage INT",
                LOGIN + "'table-sql' = 'SELECT voltage FROM power.meters', 'scan.rows-limit' = '2'"));
    }

    @Test
    void everyTypeAndNull() throws Exception {
        assertEquals(TYPE_ROWS, rows(server, TYPE_COLUMNS, LOGIN + "'database-name' = 'power', 'table-name' = 'types'"));
    }

    @Test
    void urlPropertiesReachTheDriver() throws Exception {
        String options = LOGIN + "'table-sql' = 'SELECT ts FROM power.meters', 'scan.rows-limit' = '1', ";
        assertEquals(Arrays.asList("+I[" + new Timestamp(TS).toLocalDateTime() + "]"),
                rows(server, "ts TIMESTAMP(3)", options + "'url-properties.timestampFormat' = 'TIMESTAMP'"));
        Exception unknown = assertThrows(Exception.class,
                () -> rows(server, "ts TIMESTAMP(3)", options + "'url-properties.timestampFormat' = 'NOPE'"));
        assertTrue(failure(unknown).contains("NOPE"), failure(unknown));
    }

    @Test
    void copyBuildsTheSameQuery() throws Exception {
        Configuration options = new Configuration();
        options.set(TaosdbOptions.SCAN_ROWS_LIMIT, 2L);
        DynamicTableSource source = new Taosdb2DynamicTableSource(options, TaosConnectConfigs.builder()
                .url(url(server)).username("root").password("taosdata").build(),
                "power", "meters", null, ResolvedSchema.of(Column.physical("voltage", DataTypes.INT())));
        assertEquals(Arrays.asList(219, 221), scan(source.copy()));
    }

    @Test
    void refusedLoginFailsTheJob() {
        Exception refused = assertThrows(Exception.class, () -> rows(server, "voltage INT",
                "'username' = 'root', 'password' = 'wrong', 'table-sql' = 'SELECT voltage FROM power.meters'"));
        assertTrue(failure(refused).contains("Authentication failure"), failure(refused));
    }
}
