package com.valdarex.cloud.tempo.dw.flow.engine.connector.example;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.apache.flink.table.api.EnvironmentSettings;
import org.apache.flink.table.api.ResultKind;
import org.apache.flink.table.api.TableEnvironment;
import org.apache.flink.table.api.TableResult;

/**
 * Runs the statements of a Flink SQL script in a local TableEnvironment and prints the rows of each
 * query. Flink finds the 'taos-db' connector on the classpath through its service file.
 */
public class TaosdbSqlExample {

    public static void main(String[] args) throws Exception {
        TableEnvironment tableEnv = TableEnvironment.create(EnvironmentSettings.inBatchMode());
        String script = new String(Files.readAllBytes(Paths.get(args[0])), "UTF-8");
        for (String statement : script.split(";\\s*(\\n|$)")) {
            if (statement.trim().isEmpty()) {
                continue;
            }
            TableResult result = tableEnv.executeSql(statement);
            if (result.getResultKind() == ResultKind.SUCCESS_WITH_CONTENT) {
                System.out.println(statement.trim());
                result.print();
            }
        }
    }
}
