package com.valdarex.cloud.tempo.dw.flow.engine.connector.taosdb.base.util;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * sql生成器
 *
 */
public class TaosdbSqlUtils {
    private TaosdbSqlUtils() {}

    /**
     * The database and table names are quoted; column names are never quoted. Example: power,
     * meters, [ts, current], 10 gives "SELECT ts, current FROM `power`.`meters` LIMIT 10".
     */
    public static String getTableNameSelectFromStatementWithLimit(
            String databaseName,
            String tableName,
            List<String> selectFields,
            Long limit,
            boolean isQuoteIdentifier) {
        String selectExpressions =
                selectFields.stream().collect(Collectors.joining(", "));

        return "SELECT "
               + selectExpressions
               + " FROM "
               + (isQuoteIdentifier ? quoteIdentifier(databaseName) + "." + quoteIdentifier(tableName) : databaseName + "." + tableName)
               + (Objects.nonNull(limit) ? " LIMIT " + limit : "");
    }

    private static String quoteIdentifier(String identifier) {
        return "`" + identifier + "`";
    }
}
