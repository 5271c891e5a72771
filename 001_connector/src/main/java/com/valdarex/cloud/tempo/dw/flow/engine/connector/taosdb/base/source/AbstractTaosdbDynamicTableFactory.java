/*
 * Supplies the shared parts of the taos-db table source factory: its identifier and the option
 * keys Flink accepts as required or optional. It also packs the URL, credentials and extracted URL
 * properties into a TaosConnectConfigs. Subclasses supply createDynamicTableSource and can call
 * buildTaosConnectConfig from it.
 */
package com.valdarex.cloud.tempo.dw.flow.engine.connector.taosdb.base.source;

import com.valdarex.cloud.tempo.dw.flow.engine.connector.taosdb.base.option.TaosConnectConfigs;
import com.valdarex.cloud.tempo.dw.flow.engine.connector.taosdb.base.option.TaosdbOptions;

import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import org.apache.flink.configuration.ConfigOption;
import org.apache.flink.configuration.ReadableConfig;
import org.apache.flink.table.factories.DynamicTableSourceFactory;

/**
 * Description: taos-db动态表工厂类
 *
 */
public abstract class AbstractTaosdbDynamicTableFactory implements DynamicTableSourceFactory {

    /**
     * Flink matches this against the 'connector' option of a table definition to pick this
     * factory.
     */
    private static final String IDENTIFIER = "taos-db";

    @Override
    public String factoryIdentifier() {
        return IDENTIFIER;
    }

    /**
     * Table definitions validated against these sets must give all three keys.
     */
    @Override
    public Set<ConfigOption<?>> requiredOptions() {
        Set<ConfigOption<?>> requiredOptions = new HashSet<>();
        requiredOptions.add(TaosdbOptions.USERNAME);
        requiredOptions.add(TaosdbOptions.PASSWORD);
        requiredOptions.add(TaosdbOptions.URL);

        return requiredOptions;

    }

    @Override
    public Set<ConfigOption<?>> optionalOptions() {
        Set<ConfigOption<?>> optionalOptions = new HashSet<>();
        optionalOptions.add(TaosdbOptions.TABLE_SQL);
        optionalOptions.add(TaosdbOptions.TABLE_NAME);
        optionalOptions.add(TaosdbOptions.SCAN_ROWS_LIMIT);
        optionalOptions.add(TaosdbOptions.DATABASE_NAME);
        return optionalOptions;
    }

    /**
     * Values are copied as read, with no validation here; URL checks live in
     * validateConfigOptions.
     */
    protected TaosConnectConfigs buildTaosConnectConfig(ReadableConfig config, Properties urlProps) {
        TaosConnectConfigs.Builder builder = TaosConnectConfigs.builder();
        builder.url(config.get(TaosdbOptions.URL));
        builder.username(config.get(TaosdbOptions.USERNAME));
        builder.password(config.get(TaosdbOptions.PASSWORD));
        builder.urlProperties(urlProps);
        return builder.build();
    }

}
