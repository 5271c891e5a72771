package com.valdarex.cloud.tempo.dw.flow.engine.connector.taosdb1;

import com.valdarex.cloud.tempo.dw.flow.engine.connector.taosdb.base.option.TaosConnectConfigs;
import com.valdarex.cloud.tempo.dw.flow.engine.connector.taosdb.base.option.TaosdbOptions;
import com.valdarex.cloud.tempo.dw.flow.engine.connector.taosdb.base.source.TaosdbTestJobs;
import com.valdarex.cloud.tempo.dw.flow.engine.connector.taosdb1.converter.Taosdb1RowConverter;
import com.valdarex.cloud.tempo.dw.flow.engine.connector.taosdb1.source.Taosdb1DynamicTableSource;

import java.util.Arrays;

import org.apache.flink.configuration.Configuration;
import org.apache.flink.table.api.DataTypes;
import org.apache.flink.table.catalog.Column;
import org.apache.flink.table.catalog.ResolvedSchema;
import org.apache.flink.table.connector.source.DynamicTableSource;
import org.apache.flink.table.types.logical.DecimalType;
import org.apache.flink.table.types.logical.RowType;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static com.valdarex.cloud.tempo.dw.flow.engine.connector.taosdb.base.source.TaosdbTestJobs.TYPE_COLUMNS;
import static com.valdarex.cloud.tempo.dw.flow.engine.connector.taosdb.base.source.TaosdbTestJobs.TYPE_ROWS;
import static com.valdarex.cloud.tempo.dw.flow.engine.connector.taosdb.base.source.TaosdbTestJobs.failure;
import static com.valdarex.cloud.tempo.dw.flow.engine.connector.taosdb.base.source.TaosdbTestJobs.rows;
import static com.valdarex.cloud.tempo.dw.flow.engine.connector.taosdb.base.source.TaosdbTestJobs.scan;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The taosdb1 connector in a local Flink TableEnvironment, through the JNI driver and the libtaos stand-in. */
class Taosdb1ConnectorTest {

    private static final String URL = "jdbc:TAOS://127.0.0.1:6030/power";
    private static final String LOGIN = "'url' = '" + URL + "', 'username' = 'root', 'password' = 'taosdata', ";

    @BeforeAll
    static void writeRows() throws Exception {
        TaosdbTestJobs.write(URL);
    }

    @Test
    void scanByTableNameWithLimit() throws Exception {
        assertEquals(Arrays.asList("+I[a, 219]", "+I[b, 221]"), rows("location STRING, voltage INT",
                LOGIN + "'database-name' = 'power', 'table-name' = 'meters', 'scan.rows-limit' = '2'"));
    }

    @Test
    void scanBySqlStopsAtRowsLimit() throws Exception {
        assertEquals(Arrays.asList("+I[219]", "+I[221]"), rows("voltage INT",
                LOGIN + "'table-sql' = 'SELECT voltage FROM power.meters', 'scan.rows-limit' = '2'"));
    }

    @Test
    void everyTypeAndNull() throws Exception {
        assertEquals(TYPE_ROWS, rows(TYPE_COLUMNS, LOGIN + "'database-name' = 'power', 'table-name' = 'types'"));
        assertThrows(UnsupportedOperationException.class, () -> new Taosdb1RowConverter(RowType.of(new DecimalType(10, 2))));
    }

    @Test
    void copyBuildsTheSameQuery() throws Exception {
        Configuration options = new Configuration();
        options.set(TaosdbOptions.SCAN_ROWS_LIMIT, 2L);
        DynamicTableSource source = new Taosdb1DynamicTableSource(options, TaosConnectConfigs.builder()
                .url(URL).username("root").password("taosdata").build(),
                "power", "meters", null, ResolvedSchema.of(Column.physical("voltage", DataTypes.INT())));
        assertEquals(Arrays.asList(219, 221), scan(source.copy()));
    }

    @Test
    void refusedLoginFailsTheJob() {
        Exception refused = assertThrows(Exception.class, () -> rows("voltage INT", "'url' = '" + URL + "', "
                + "'username' = 'root', 'password' = 'wrong', 'table-sql' = 'SELECT voltage FROM power.meters'"));
        assertTrue(failure(refused).contains("Authentication failure"), failure(refused));
    }
}
