/*
 * Holds the configuration of a bounded, insert-only TaosDB scan and hands Flink the reader.
 * getScanRuntimeProvider wraps the InputFormat that each subclass builds from the scan context.
 * The database name, table name or SQL text, schema and row limit are kept in protected fields for
 * that subclass to use.
 */
package com.valdarex.cloud.tempo.dw.flow.engine.connector.taosdb.base.source;

import com.valdarex.cloud.tempo.dw.flow.engine.connector.taosdb.base.option.TaosConnectConfigs;

import org.apache.flink.api.common.io.InputFormat;
import org.apache.flink.configuration.ReadableConfig;
import org.apache.flink.core.io.InputSplit;
import org.apache.flink.table.catalog.ResolvedSchema;
import org.apache.flink.table.connector.ChangelogMode;
import org.apache.flink.table.connector.source.InputFormatProvider;
import org.apache.flink.table.connector.source.ScanTableSource;
import org.apache.flink.table.data.RowData;

/**
 * Description: taos-db动态表数据源抽象类.
 *
 */
public abstract class AbstractTaosdbDynamicTableSource implements ScanTableSource {
    protected TaosConnectConfigs connectConfigs;
    protected ReadableConfig readableConfig;
    protected String databaseName;
    protected String tableName;
    protected String tableSql;
    protected ResolvedSchema resolvedSchema;
    /**
     * Starts at -1 and is not set by the constructor; it is protected so subclasses can assign it.
     */
    protected long limit = -1L;

    public AbstractTaosdbDynamicTableSource(ReadableConfig readableConfig,
                                    TaosConnectConfigs connectConfigs,
                                    String databaseName,
                                    String tableName,
                                    String tableSql,
                                    ResolvedSchema resolvedSchema) {
        this.connectConfigs = connectConfigs;
        this.databaseName = databaseName;
        this.tableName = tableName;
        this.tableSql = tableSql;
        this.readableConfig = readableConfig;
        this.resolvedSchema = resolvedSchema;
    }

    @Override
    public ChangelogMode getChangelogMode() {
        // Rows are emitted only as inserts, with no updates or deletes.
        return ChangelogMode.insertOnly();
    }

    @Override
    public ScanRuntimeProvider getScanRuntimeProvider(ScanContext runtimeProviderContext) {
        // Called by the planner. The subclass's getInputFormat decides the query and the row
        // conversion, and InputFormatProvider marks the scan as bounded.
        return InputFormatProvider.of(getInputFormat(runtimeProviderContext));
    }

    protected abstract InputFormat<RowData, InputSplit> getInputFormat(ScanContext runtimeProviderContext);

    @Override
    public String asSummaryString() {
        return "Taos-db";
    }

}
