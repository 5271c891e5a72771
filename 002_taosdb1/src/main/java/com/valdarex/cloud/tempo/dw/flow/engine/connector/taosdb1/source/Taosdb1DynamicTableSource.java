/*
 * Builds the runtime reader for a Taosdb1 table scan. getInputFormat chooses the query, derives
 * the physical row type from the resolved schema, and wires a connection provider, a
 * Taosdb1RowConverter and Flink type information into a Taosdb1RowDataInputFormat. copy creates a
 * new source from the same configuration fields.
 */
package com.valdarex.cloud.tempo.dw.flow.engine.connector.taosdb1.source;

import com.valdarex.cloud.tempo.dw.flow.engine.connector.taosdb.base.internal.connection.TaosdbConnectionProviderImpl;
import com.valdarex.cloud.tempo.dw.flow.engine.connector.taosdb.base.option.TaosConnectConfigs;
import com.valdarex.cloud.tempo.dw.flow.engine.connector.taosdb.base.option.TaosdbOptions;
import com.valdarex.cloud.tempo.dw.flow.engine.connector.taosdb.base.source.AbstractTaosdbDynamicTableSource;
import com.valdarex.cloud.tempo.dw.flow.engine.connector.taosdb.base.util.TaosdbSqlUtils;
import com.valdarex.cloud.tempo.dw.flow.engine.connector.taosdb1.converter.Taosdb1RowConverter;

import org.apache.commons.lang3.StringUtils;
import org.apache.flink.api.common.io.InputFormat;
import org.apache.flink.configuration.ReadableConfig;
import org.apache.flink.core.io.InputSplit;
import org.apache.flink.table.catalog.ResolvedSchema;
import org.apache.flink.table.connector.source.DynamicTableSource;
import org.apache.flink.table.connector.source.ScanTableSource;
import org.apache.flink.table.data.RowData;
import org.apache.flink.table.types.logical.RowType;

public class Taosdb1DynamicTableSource extends AbstractTaosdbDynamicTableSource {

    public Taosdb1DynamicTableSource(ReadableConfig readableConfig, TaosConnectConfigs connectConfigs,
                                     String databaseName, String tableName, String tableSql, ResolvedSchema resolvedSchema) {
        super(readableConfig, connectConfigs, databaseName, tableName, tableSql, resolvedSchema);
    }


    @Override
    protected InputFormat<RowData, InputSplit> getInputFormat(ScanTableSource.ScanContext runtimeProviderContext) {
        final TaosdbConnectionProviderImpl taosdbConnectionProvider = new TaosdbConnectionProviderImpl(connectConfigs);
        String query = "";
        // An absent scan row limit becomes null, and null is passed on to both the SQL builder and
        // the input format.
        final Long limit = readableConfig.getOptional(TaosdbOptions.SCAN_ROWS_LIMIT).orElse(null);
        // A non-blank table name means table mode: the query is generated from the schema. A blank
        // one means the user-supplied SQL is run as written.
        boolean isTableMode = StringUtils.isNotBlank(tableName);
        if(StringUtils.isNotBlank(tableName)) {
            // Only the schema's column names are selected, so the generated query returns the
            // columns in the schema's order, which is the order the converter expects.
            query = TaosdbSqlUtils.getTableNameSelectFromStatementWithLimit(databaseName, tableName, resolvedSchema.getColumnNames(), limit, false);
        }else{
            // In SQL mode the limit is not added to the query text; it is still handed to the
            // input format below.
            query = tableSql;
        }
        // The converter and the type information are both derived from the same physical row type,
        // so field positions line up between conversion and serialization.
        RowType rowType = (RowType) resolvedSchema
                .toPhysicalRowDataType()
                .getLogicalType();
        return new Taosdb1RowDataInputFormat(
                taosdbConnectionProvider,
                query,
                new Taosdb1RowConverter(rowType),
                runtimeProviderContext.createTypeInformation(resolvedSchema.toPhysicalRowDataType()),
                limit,
                isTableMode
        );

    }

    @Override
    public DynamicTableSource copy() {
        // Passes the same configuration objects on, so the copy starts from the same settings as
        // this source.
        return new Taosdb1DynamicTableSource(readableConfig, connectConfigs, databaseName, tableName, tableSql, resolvedSchema);
    }

}
