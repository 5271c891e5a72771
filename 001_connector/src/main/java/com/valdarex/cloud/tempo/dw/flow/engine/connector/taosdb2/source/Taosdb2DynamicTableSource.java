/*
 * Turns a resolved Flink table schema into a database read. A non-blank table name means table
 * mode. In that mode it fetches the database version through a new connection provider and builds
 * a SELECT of the schema's columns with an optional LIMIT; database and table names are backquoted
 * only for version 2.3 or later. Otherwise the configured SQL is used verbatim. The query, a row
 * converter and the produced type information go into a Taosdb2RowDataInputFormat that shares the
 * same provider.
 */
package com.valdarex.cloud.tempo.dw.flow.engine.connector.taosdb2.source;

import com.valdarex.cloud.tempo.dw.flow.engine.connector.taosdb.base.internal.connection.TaosdbConnectionProviderImpl;
import com.valdarex.cloud.tempo.dw.flow.engine.connector.taosdb.base.option.TaosConnectConfigs;
import com.valdarex.cloud.tempo.dw.flow.engine.connector.taosdb.base.option.TaosdbOptions;
import com.valdarex.cloud.tempo.dw.flow.engine.connector.taosdb.base.source.AbstractTaosdbDynamicTableSource;
import com.valdarex.cloud.tempo.dw.flow.engine.connector.taosdb.base.util.TaosdbConnectionUtils;
import com.valdarex.cloud.tempo.dw.flow.engine.connector.taosdb.base.util.TaosdbSqlUtils;
import com.valdarex.cloud.tempo.dw.flow.engine.connector.taosdb2.converter.Taosdb2RowConverter;

import org.apache.commons.lang3.StringUtils;
import org.apache.flink.api.common.io.InputFormat;
import org.apache.flink.configuration.ReadableConfig;
import org.apache.flink.core.io.InputSplit;
import org.apache.flink.table.catalog.ResolvedSchema;
import org.apache.flink.table.connector.source.DynamicTableSource;
import org.apache.flink.table.connector.source.ScanTableSource;
import org.apache.flink.table.data.RowData;
import org.apache.flink.table.types.logical.RowType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Taosdb2DynamicTableSource extends AbstractTaosdbDynamicTableSource {

    private static final Logger logger = LoggerFactory.getLogger(Taosdb2DynamicTableSource.class);

    public Taosdb2DynamicTableSource(
            ReadableConfig readableConfig,
            TaosConnectConfigs connectConfigs,
            String databaseName,
            String tableName,
            String tableSql,
            ResolvedSchema resolvedSchema) {
        super(readableConfig, connectConfigs, databaseName, tableName, tableSql, resolvedSchema);
    }

    @Override
    public DynamicTableSource copy() {
        // Planner copies must carry every field, since getInputFormat reads all of them.
        return new Taosdb2DynamicTableSource(
                readableConfig, connectConfigs, databaseName, tableName, tableSql, resolvedSchema);
    }

    @Override
    protected InputFormat<RowData, InputSplit> getInputFormat(
            ScanTableSource.ScanContext runtimeProviderContext) {
        TaosdbConnectionProviderImpl taosdbConnectionProvider =
                new TaosdbConnectionProviderImpl(connectConfigs);

        String query = "";
        // Null when the scan limit option is absent, in which case no LIMIT clause is added.
        Long limit = readableConfig.getOptional(TaosdbOptions.SCAN_ROWS_LIMIT).orElse(null);
        boolean isTableMode = StringUtils.isNotBlank(tableName);
        if (isTableMode) {
            query =
                    TaosdbSqlUtils.getTableNameSelectFromStatementWithLimit(
                            databaseName,
                            tableName,
                            resolvedSchema.getColumnNames(),
                            limit,
                            isQuoteIdentifier(getDatabaseVersion(taosdbConnectionProvider)));
        } else {
            // The SQL is taken as is; the limit is not added to it here, only passed to the input
            // format together with the table-mode flag.
            query = tableSql;
        }

        // Uses the physical data type, the same one that supplies the produced type information
        // below.
        final RowType rowType =
                (RowType) resolvedSchema.toPhysicalRowDataType().getLogicalType();
        return new Taosdb2RowDataInputFormat(
                taosdbConnectionProvider,
                query,
                new Taosdb2RowConverter(rowType),
                runtimeProviderContext.createTypeInformation(
                        resolvedSchema.toPhysicalRowDataType()),
                limit,
                isTableMode);
    }

    private String getDatabaseVersion(TaosdbConnectionProviderImpl taosdbConnectionProvider) {
        try {
            return taosdbConnectionProvider.getDatabaseVersion();
        } catch (Exception e) {
            // On failure the connection is closed and null is returned, which parses as version
            // 0.0, so names are not quoted.
            taosdbConnectionProvider.closeConnection();
            logger.error("", e);
            return null;
        }
    }

    /**
     * taos sql 使用反引号 `` 给列名、表名加引号，但是必须为 2.3版本以上才支持，
     * 因此如果无法判断版本号，或版本小于2.3 则不使用反引号给列名、表名加引号
     *
     * @param version 数据库版本
     * @return 是否支持
     */
    private boolean isQuoteIdentifier(String version) {

        int majorVersion = TaosdbConnectionUtils.getDatabaseMajorVersion(version);
        int minorVersion = TaosdbConnectionUtils.getDatabaseMinorVersion(version);
        return majorVersion > 2 || (majorVersion == 2 && minorVersion >= 3);
    }
}
