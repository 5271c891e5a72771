/*
 * Manages one lazily created TaosDB JDBC connection built from a TaosConnectConfigs.
 * getOrEstablishConnection picks a driver class from the URL's database type and finds that driver
 * among those DriverManager has registered. It then adds user and password to the URL properties
 * and connects. The driver and connection are cached until closeConnection clears the connection.
 * reestablishConnection and getDatabaseVersion reuse these steps. Both cached objects are
 * transient, so a deserialized copy starts with neither and connects on first use.
 */
package com.valdarex.cloud.tempo.dw.flow.engine.connector.taosdb.base.internal.connection;

import com.valdarex.cloud.tempo.dw.flow.engine.connector.taosdb.base.option.TaosConnectConfigs;
import com.valdarex.cloud.tempo.dw.flow.engine.connector.taosdb.base.util.JdbcUrlUtils;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Description: 内部接口实现类
 *
 */
public class TaosdbConnectionProviderImpl implements TaosdbConnectionProvider {
    private static final Logger LOG = LoggerFactory.getLogger(TaosdbConnectionProviderImpl.class);

    private static final String TAOS_DB_REST_DRIVER_NAME = "com.taosdata.jdbc.rs.RestfulDriver";
    private static final String TAOS_DB_JNI_DRIVER_NAME = "com.taosdata.jdbc.TSDBDriver";

    /**
     * Passed to Connection.isValid, which reads the value in seconds.
     */
    private static final int CONNECTION_VALID_TIMEOUT = 1000;

    /**
     * Order matters: index 0 maps to the JNI driver and index 1 to the REST driver in
     * getTaosDbDriverName.
     */
    protected static final List<String> TAOS_SCHEMA = Arrays.asList("TAOS", "TAOS-RS");

    static {
        // Touching DriverManager runs its class initialization, which registers drivers found on
        // the classpath before loadDriver enumerates them.
        DriverManager.getDrivers();
    }
    private TaosConnectConfigs taosConnectConfigs;

    /**
     * Not serialized; filled lazily by getLoadedDriver on the first connect.
     */
    private transient Driver loadedDriver;
    private transient Connection connection;

    public TaosdbConnectionProviderImpl(TaosConnectConfigs taosConnectConfigs) {
        this.taosConnectConfigs = taosConnectConfigs;
    }

    @Nullable
    @Override
    public Connection getConnection() {
        return connection;
    }

    @Override
    public boolean isConnectionValid() throws SQLException {
        return connection != null && this.connection.isValid(CONNECTION_VALID_TIMEOUT);
    }

    @Override
    public Connection getOrEstablishConnection() throws SQLException, ClassNotFoundException {
        // A cached connection is returned as is, with no validity check; reestablishConnection is
        // the way to force a new one.
        if(connection != null) {
            return connection;
        }

        Driver driver = getLoadedDriver();
        // Missing URL properties fall back to an empty set. The user and password put afterwards
        // replace any same-named URL properties.
        Properties properties = taosConnectConfigs.getUrlProperties().orElse(new Properties());
        setProperties(properties);
        connection = driver.connect(taosConnectConfigs.getUrl(), properties);
        // Driver.connect returns null when the driver does not accept the URL, so that case is
        // turned into an SQLException.
        if (connection == null) {
            throw new SQLException(String.format("根据%s没有获取到有效taos-db连接", taosConnectConfigs.getUrl()));
        }
        return connection;
    }

    @Override
    public void closeConnection() {
        if (connection != null) {
            try {
                connection.close();
            } catch (SQLException se) {
                LOG.warn("JDBC connection close failed.", se);
            } finally {
                // Cleared even when close fails, so the next getOrEstablishConnection opens a new
                // connection instead of handing back the old one.
                connection = null;
            }
        }
    }

    @Override
    public Connection reestablishConnection() throws SQLException, ClassNotFoundException {
        closeConnection();
        return getOrEstablishConnection();
    }

    @Override
    public String getDatabaseVersion() throws SQLException, ClassNotFoundException {
        getOrEstablishConnection();
        Statement statement = connection.createStatement();
        // Both the statement and the result set are closed on exit. The version is taken from the
        // first column of the first row.
        try (statement; ResultSet resultSet = statement.executeQuery("select server_version();")){
            resultSet.next();
            return resultSet.getString(1);
        }
    }

    private Driver getLoadedDriver() throws ClassNotFoundException {
        if(loadedDriver == null) {
            loadedDriver = loadDriver(getTaosDbDriverName());
        }

        return loadedDriver;

    }

    private String getTaosDbDriverName() {
        JdbcUrlUtils jdbcUrlUtils = new JdbcUrlUtils(taosConnectConfigs.getUrl());
        String dbType = jdbcUrlUtils.getDbType();

        // Example: a URL whose parsed type is TAOS-RS selects the RESTful driver. Any type other
        // than the two listed yields an empty name.
        if(TAOS_SCHEMA.get(0).equals(dbType)) {
            return TAOS_DB_JNI_DRIVER_NAME;
        } else if(TAOS_SCHEMA.get(1).equals(dbType)){
            return TAOS_DB_REST_DRIVER_NAME;
        } else {
            return "";
        }
    }

    private static Driver loadDriver(String driverName) throws ClassNotFoundException {

        // Matches by exact class name among registered drivers only; no Class.forName is tried, so
        // an unregistered driver ends in ClassNotFoundException.
        Enumeration<Driver> drivers = DriverManager.getDrivers();
        while (drivers.hasMoreElements()) {
            Driver driver = drivers.nextElement();
            if (driver.getClass().getName().equals(driverName)) {
                return driver;
            }
        }
        // Driver not found
        throw new ClassNotFoundException(String.format("taos-db驱动类不能找到：%s", driverName));

    }

    private void setProperties(Properties properties) {
        properties.put("user", taosConnectConfigs.getUsername());
        properties.put("password", taosConnectConfigs.getPassword());
    }
}
