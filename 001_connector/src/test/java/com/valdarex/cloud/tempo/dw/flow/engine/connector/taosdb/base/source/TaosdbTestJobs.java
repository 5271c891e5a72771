package com.valdarex.cloud.tempo.dw.flow.engine.connector.taosdb.base.source;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.flink.api.common.io.InputFormat;
import org.apache.flink.api.common.typeinfo.TypeInformation;
import org.apache.flink.api.java.typeutils.ResultTypeQueryable;
import org.apache.flink.streaming.api.environment.StreamExecutionEnvironment;
import org.apache.flink.table.api.EnvironmentSettings;
import org.apache.flink.table.api.TableEnvironment;
import org.apache.flink.table.connector.source.DynamicTableSource;
import org.apache.flink.table.connector.source.InputFormatProvider;
import org.apache.flink.table.connector.source.ScanTableSource;
import org.apache.flink.table.data.RowData;
import org.apache.flink.table.runtime.typeutils.InternalTypeInfo;
import org.apache.flink.table.types.DataType;
import org.apache.flink.table.types.logical.LogicalType;
import org.apache.flink.types.Row;
import org.apache.flink.util.CloseableIterator;

/** Test data and Flink runs shared by both connectors' tests. */
public class TaosdbTestJobs {

    public static final long TS = 1767225600000L;
    public static final String TYPE_COLUMNS =
            "ts TIMESTAMP(3), b BOOLEAN, t TINYINT, s SMALLINT, i INT, l BIGINT, f FLOAT, d DOUBLE, n STRING, bin BYTES";
    public static final List<String> TYPE_ROWS = Arrays.asList(
            "+I[" + new Timestamp(TS).toLocalDateTime() + ", true, 1, 2, 3, 4, 1.5, 2.25, nchar, [97, 98]]",
            "+I[" + new Timestamp(TS + 1000).toLocalDateTime() + ", null, null, null, null, null, null, null, null, null]");

    /** Writes power.meters (voltage 219, 221, 223), power.types and the given statements through the driver. */
    public static void write(String url, String... more) throws Exception {
        List<String> statements = new ArrayList<>(Arrays.asList(
                "create database if not exists power",
                "drop table if exists power.meters",
                "create table power.meters (ts timestamp, voltage int, location nchar(32))",
                "insert into power.meters values (" + TS + ", 219, 'a'), (" + (TS + 1000) + ", 221, 'b'), ("
                        + (TS + 2000) + ", 223, 'c')",
                "drop table if exists power.types",
                "create table power.types (ts timestamp, b bool, t tinyint, s smallint, i int, l bigint, "
                        + "f float, d double, n nchar(16), bin binary(16))",
                "insert into power.types values (" + TS + ", true, 1, 2, 3, 4, 1.5, 2.25, 'nchar', 'ab')",
                "insert into power.types (ts) values (" + (TS + 1000) + ")"));
        statements.addAll(Arrays.asList(more));
        try (Connection connection = DriverManager.getConnection(url, "root", "taosdata");
                Statement statement = connection.createStatement()) {
            for (String sql : statements) {
                statement.executeUpdate(sql);
            }
        }
    }

    /** Runs SELECT * on a 'taos-db' table with the given columns and options, and gives its rows. */
    public static List<String> rows(String columns, String options) throws Exception {
        TableEnvironment tableEnv = TableEnvironment.create(EnvironmentSettings.inBatchMode());
        tableEnv.getConfig().set("restart-strategy.type", "none");
        tableEnv.executeSql("CREATE TABLE t (" + columns + ") WITH ('connector' = 'taos-db', " + options + ")");
        List<String> rows = new ArrayList<>();
        try (CloseableIterator<Row> result = tableEnv.executeSql("SELECT * FROM t").collect()) {
            result.forEachRemaining(row -> rows.add(row.toString()));
        }
        return rows;
    }

    /** The messages of a failure and its causes. */
    public static String failure(Exception e) {
        return ExceptionUtils.getThrowableList(e).stream().map(Throwable::getMessage).collect(Collectors.joining("\n"));
    }

    /** Runs the source's input format in a Flink job, as the planner hands it on; gives the first column. */
    public static List<Integer> scan(DynamicTableSource source) throws Exception {
        ScanTableSource.ScanContext context = new ScanTableSource.ScanContext() {
            @Override
            public <T> TypeInformation<T> createTypeInformation(DataType producedDataType) {
                return createTypeInformation(producedDataType.getLogicalType());
            }

            @Override
            @SuppressWarnings("unchecked")
            public <T> TypeInformation<T> createTypeInformation(LogicalType producedLogicalType) {
                return (TypeInformation<T>) InternalTypeInfo.of(producedLogicalType);
            }

            @Override
            public DynamicTableSource.DataStructureConverter createDataStructureConverter(DataType producedDataType) {
                throw new UnsupportedOperationException();
            }
        };
        InputFormatProvider provider = (InputFormatProvider) ((ScanTableSource) source).getScanRuntimeProvider(context);
        InputFormat<RowData, ?> format = provider.createInputFormat();
        List<Integer> rows = new ArrayList<>();
        try (CloseableIterator<RowData> result = StreamExecutionEnvironment.getExecutionEnvironment()
                .createInput(format, ((ResultTypeQueryable<RowData>) format).getProducedType()).executeAndCollect()) {
            result.forEachRemaining(row -> rows.add(row.getInt(0)));
        }
        return rows;
    }
}
