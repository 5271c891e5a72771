/*
 * Declares the Flink table options of the TaosDB connector and checks them. validateConfigOptions
 * requires a URL with one of the two TaosDB JDBC prefixes and at least one of table-sql or
 * table-name. getUrlOptions collects every option under the url-properties. prefix and returns it
 * as driver properties with the prefix removed.
 */
package com.valdarex.cloud.tempo.dw.flow.engine.connector.taosdb.base.option;

import java.util.Map;
import java.util.Objects;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.apache.flink.configuration.ConfigOption;
import org.apache.flink.configuration.ConfigOptions;
import org.apache.flink.configuration.ReadableConfig;

/**
 * Description: 参数选项
 *
 */
public class TaosdbOptions {

    /**
     * JDBC urlProperties properties prefix
     */
    public static final String URL_PROPERTIES = "url-properties.";

    private static final String JNI_URL_PREFIX = "jdbc:TAOS://";

    private static final String RESTFUL_URL_PREFIX = "jdbc:TAOS-RS://";

    private TaosdbOptions() {}

    public static final ConfigOption<String> URL = ConfigOptions
            .key("url")
            .stringType()
            .noDefaultValue()
            .withDescription("taosdb jdbc url.");

    public static final ConfigOption<String> DATABASE_NAME = ConfigOptions
            .key("database-name")
            .stringType()
            .noDefaultValue()
            .withDescription("operation database name.");

    public static final ConfigOption<String> TABLE_NAME = ConfigOptions
            .key("table-name")
            .stringType()
            .noDefaultValue()
            .withDescription("operation table name.");

    public static final ConfigOption<String> USERNAME = ConfigOptions
            .key("username")
            .stringType()
            .noDefaultValue()
            .withDescription("login user name.");

    public static final ConfigOption<String> PASSWORD = ConfigOptions
            .key("password")
            .stringType()
            .noDefaultValue()
            .withDescription("login user password.");

    public static final ConfigOption<String> TABLE_SQL = ConfigOptions
            .key("table-sql")
            .stringType()
            .noDefaultValue()
            .withDescription("the jdbc table sql.");

    /**
     * Defaults to 100 rows when not set.
     */
    public static final ConfigOption<Long> SCAN_ROWS_LIMIT = ConfigOptions
            .key("scan.rows-limit")
            .longType()
            .defaultValue(100L)
            .withDescription("read rows limit.");

    /**
     * Throws IllegalArgumentException on the first rule that fails. A blank table-name is accepted
     * as long as table-sql is set, and the reverse.
     */
    public static void validateConfigOptions(ReadableConfig config) {
        String url = config.get(URL);
        if (!isTaosdbUrl(url)) {
            throw new IllegalArgumentException(String.format("%s not is taosdb uri.", url));
        }

        final String  tableSql = config.get(TABLE_SQL);
        final String  tableName = config.get(TABLE_NAME);
        if (StringUtils.isBlank(tableName) && StringUtils.isBlank(tableSql)) {
            throw new IllegalArgumentException(String.format("%s and %s must configure one.", TABLE_SQL, TABLE_NAME));
        }
    }

    /**
     * Example: url-properties.timezone=UTC becomes timezone=UTC, and url-properties.a.b=c becomes
     * a.b=c, because only the text up to the first dot (the end of the prefix) is cut. Keys
     * without the prefix are ignored, and an empty map gives empty Properties.
     */
    public static Properties getUrlOptions(Map<String, String> options) {
        final Properties urlOptions = new Properties();
        options.entrySet().forEach(entry -> {
            String key = entry.getKey();
            if (key.startsWith(URL_PROPERTIES)) {
                urlOptions.setProperty(key.substring(key.indexOf(".") + 1), entry.getValue());
            }
        });
        return urlOptions;
    }

    private static boolean isTaosdbUrl(String url) {
        if (Objects.isNull(url)) {
            return false;
        }

        return (url.length() > 0) &&
                (url.trim().length() > 0) &&
                (url.startsWith(JNI_URL_PREFIX) || url.startsWith(RESTFUL_URL_PREFIX));
    }
}
