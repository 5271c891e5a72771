package com.valdarex.cloud.tempo.dw.flow.engine.connector.taosdb.base.internal.connection;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.SQLException;

import javax.annotation.Nullable;

/**
 * Description: taos-db连接提供者接口，提供taosdb连接管理及基本操作
 *
 */
public interface TaosdbConnectionProvider extends Serializable {

    /**
     * Get existing connection.
     * @return existing connection.
     */
    @Nullable
    Connection getConnection();


    /**
     * Check if existing connection is valid.
     *
     * @return True if there is actual connection already established and it is valid.
     * @throws SQLException
     */
    boolean isConnectionValid() throws SQLException;


    /**
     * Get existing connection or create one and return it.
     *
     * @return Existing connection or newly established connection (if there wasn't any).
     * @throws SQLException
     * @throws ClassNotFoundException
     */
    Connection getOrEstablishConnection() throws SQLException, ClassNotFoundException;


    /**
     * Close possibly established connection.
     */
    void closeConnection();


    /**
     * Close possibly established connection and create a new one.
     *
     * @return New connection
     * @throws SQLException
     * @throws ClassNotFoundException
     */
    Connection reestablishConnection() throws SQLException, ClassNotFoundException;

    /**
     * 获取数据库版本
     * @return 数据库版本
     * @throws SQLException
     * @throws ClassNotFoundException
     */
    String getDatabaseVersion() throws SQLException, ClassNotFoundException;
}
