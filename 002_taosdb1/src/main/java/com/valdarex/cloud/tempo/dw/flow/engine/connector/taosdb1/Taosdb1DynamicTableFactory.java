/*
 * Turns a Flink table definition into a Taosdb1 scan source. It validates the table options, reads
 * the resolved schema and the native URL properties from the catalog table, and passes them with
 * the database name, table name and table SQL to Taosdb1DynamicTableSource. The connection
 * settings are built by the inherited buildTaosConnectConfig from the validated config and those
 * URL properties.
 */
package com.valdarex.cloud.tempo.dw.flow.engine.connector.taosdb1;

import com.valdarex.cloud.tempo.dw.flow.engine.connector.taosdb.base.option.TaosdbOptions;
import com.valdarex.cloud.tempo.dw.flow.engine.connector.taosdb.base.source.AbstractTaosdbDynamicTableFactory;
import com.valdarex.cloud.tempo.dw.flow.engine.connector.taosdb1.source.Taosdb1DynamicTableSource;

import java.util.Properties;

import org.apache.flink.configuration.ReadableConfig;
import org.apache.flink.table.catalog.ResolvedSchema;
import org.apache.flink.table.connector.source.DynamicTableSource;
import org.apache.flink.table.factories.DynamicTableFactory;
import org.apache.flink.table.factories.FactoryUtil;

public class Taosdb1DynamicTableFactory extends AbstractTaosdbDynamicTableFactory {

    @Override
    public DynamicTableSource createDynamicTableSource(DynamicTableFactory.Context context) {
        // 1. 获取原始配置选项
        FactoryUtil.TableFactoryHelper helper = FactoryUtil.createTableFactoryHelper(this, context);
        final ReadableConfig config = helper.getOptions();

        // 2. 校验配置格式（允许自定义 url 属性）
        helper.validateExcept("url-properties.");
        helper.validate();
        // Connector-specific checks run after the generic option validation, so they only see
        // options that are already known.
        TaosdbOptions.validateConfigOptions(config);

        // 3. 获取 schema
        ResolvedSchema resolvedSchema = context.getCatalogTable().getResolvedSchema();

        // 4. 获取 taosdb 原生 url properties
        Properties urlProps = TaosdbOptions.getUrlOptions(context.getCatalogTable().getOptions());

        // Constructor arguments are positional and in the order database, table, table SQL;
        // swapping two of these strings would still compile.
        return new Taosdb1DynamicTableSource(config, buildTaosConnectConfig(config, urlProps),
                config.get(TaosdbOptions.DATABASE_NAME), config.get(TaosdbOptions.TABLE_NAME), config.get(TaosdbOptions.TABLE_SQL),
                resolvedSchema);
    }

}
