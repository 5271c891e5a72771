/*
 * Builds the Flink scan source for the taosdb2 connector. It validates the table options and
 * collects the URL properties and connection settings. It hands these, with the database, table,
 * SQL and resolved schema, to Taosdb2DynamicTableSource.
 */
package com.valdarex.cloud.tempo.dw.flow.engine.connector.taosdb2;

import com.valdarex.cloud.tempo.dw.flow.engine.connector.taosdb.base.option.TaosdbOptions;
import com.valdarex.cloud.tempo.dw.flow.engine.connector.taosdb.base.source.AbstractTaosdbDynamicTableFactory;
import com.valdarex.cloud.tempo.dw.flow.engine.connector.taosdb2.source.Taosdb2DynamicTableSource;

import java.util.Properties;

import org.apache.flink.configuration.ReadableConfig;
import org.apache.flink.table.catalog.ResolvedSchema;
import org.apache.flink.table.connector.source.DynamicTableSource;
import org.apache.flink.table.factories.DynamicTableFactory;
import org.apache.flink.table.factories.FactoryUtil;

public class Taosdb2DynamicTableFactory extends AbstractTaosdbDynamicTableFactory {

    @Override
    public DynamicTableSource createDynamicTableSource(DynamicTableFactory.Context context) {

        FactoryUtil.TableFactoryHelper helper = FactoryUtil.createTableFactoryHelper(this, context);
        ReadableConfig config = helper.getOptions();

        // Keys under the url-properties. prefix are skipped in this check; they are read
        // separately below from the raw option map of the catalog table.
        helper.validateExcept("url-properties.");
        helper.validate();
        // Connector-specific checks from TaosdbOptions run after Flink's generic validation.
        TaosdbOptions.validateConfigOptions(config);

        ResolvedSchema resolvedSchema = context.getCatalogTable().getResolvedSchema();

        Properties urlProps =
                TaosdbOptions.getUrlOptions(context.getCatalogTable().getOptions());

        // The source uses the table name when it is non-blank and otherwise the SQL, so only one
        // of the two drives the query.
        return new Taosdb2DynamicTableSource(
                config,
                buildTaosConnectConfig(config, urlProps),
                config.get(TaosdbOptions.DATABASE_NAME),
                config.get(TaosdbOptions.TABLE_NAME),
                config.get(TaosdbOptions.TABLE_SQL),
                resolvedSchema);
    }
}
