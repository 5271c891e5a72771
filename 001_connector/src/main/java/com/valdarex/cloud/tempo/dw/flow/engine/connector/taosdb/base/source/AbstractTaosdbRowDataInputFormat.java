/*
 * Reads the result of one SQL query from TaosDB as Flink RowData. Flink's lifecycle drives it.
 * openInputFormat gets a connection from the provider and prepares a forward-only, read-only
 * statement. open runs the statement and reads ahead one row, and nextRecord converts the current
 * row and advances. close, then closeInputFormat, release the result set, the statement and the
 * connection in that order. Only one split is ever produced, and outside table mode a row limit
 * cuts the read short.
 */
package com.valdarex.cloud.tempo.dw.flow.engine.connector.taosdb.base.source;

import com.valdarex.cloud.tempo.dw.flow.engine.connector.taosdb.base.internal.connection.TaosdbConnectionProvider;
import com.valdarex.cloud.tempo.dw.flow.engine.connector.taosdb.base.internal.converter.TaosdbRowConverter;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Objects;

import org.apache.flink.api.common.io.DefaultInputSplitAssigner;
import org.apache.flink.api.common.io.RichInputFormat;
import org.apache.flink.api.common.io.statistics.BaseStatistics;
import org.apache.flink.api.common.typeinfo.TypeInformation;
import org.apache.flink.api.java.typeutils.ResultTypeQueryable;
import org.apache.flink.configuration.Configuration;
import org.apache.flink.core.io.GenericInputSplit;
import org.apache.flink.core.io.InputSplit;
import org.apache.flink.core.io.InputSplitAssigner;
import org.apache.flink.table.data.RowData;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Description: RowData 输入格式实现类，用于数据抽取
 *
 */
public abstract class AbstractTaosdbRowDataInputFormat extends RichInputFormat<RowData, InputSplit> implements ResultTypeQueryable<RowData> {

    private static final Logger LOG = LoggerFactory.getLogger(AbstractTaosdbRowDataInputFormat.class);

    private TaosdbConnectionProvider taosdbConnectionProvider;
    private String queryTemplate;
    private int resultSetType;
    private int resultSetConcurrency;
    private TaosdbRowConverter rowConverter;
    private TypeInformation<RowData> rowDataTypeInfo;
    /**
     * Null disables the limit; it is also ignored in table mode.
     */
    private Long limit;
    // 是否是表模式抽取数据
    private boolean isTableMode;

    /**
     * Rows returned since the last open; compared with limit in nextRecord.
     */
    private long readLineNumber = 0L;

    protected transient PreparedStatement prepareStatement;
    protected transient ResultSet resultSet;
    /**
     * True while the cursor sits on an unread row; reachedEnd returns its negation.
     */
    protected transient boolean hasNext;

    public AbstractTaosdbRowDataInputFormat(TaosdbConnectionProvider taosdbConnectionProvider,
                                    String queryTemplate,
                                    TaosdbRowConverter rowConverter,
                                    TypeInformation<RowData> rowDataTypeInfo,
                                    Long limit,
                                    boolean isTableMode) {
        this.taosdbConnectionProvider = taosdbConnectionProvider;
        this.queryTemplate = queryTemplate;
        this.rowConverter = rowConverter;
        this.rowDataTypeInfo = rowDataTypeInfo;
        this.resultSetType = ResultSet.TYPE_FORWARD_ONLY;
        this.resultSetConcurrency = ResultSet.CONCUR_READ_ONLY;
        this.limit = limit;
        this.isTableMode = isTableMode;
    }

    @Override
    public void configure(Configuration parameters) {
        //do nothing here
    }

    @Override
    public BaseStatistics getStatistics(BaseStatistics cachedStatistics) throws IOException {
        return cachedStatistics;
    }

    @Override
    public InputSplit[] createInputSplits(int minNumSplits) throws IOException {
        // One split whatever minNumSplits asks for. With DefaultInputSplitAssigner, the whole
        // query is read by the single task that takes the split, and other parallel instances
        // receive none.
        return new GenericInputSplit[] {new GenericInputSplit(0,1)};
    }

    @Override
    public TypeInformation<RowData> getProducedType() {
        return rowDataTypeInfo;
    }

    @Override
    public void close() throws IOException {
        // Closes only the result set. The statement and connection stay open for the next split
        // until closeInputFormat.
        if (resultSet == null) {
            return;
        }
        try {
            resultSet.close();
        } catch (SQLException se) {
            LOG.info(String.format("Inputformat ResultSet couldn't be closed - %s", se.getMessage()));
        }

    }

    @Override
    public InputSplitAssigner getInputSplitAssigner(InputSplit[] inputSplits) {
        return new DefaultInputSplitAssigner(inputSplits);
    }

    @Override
    public boolean reachedEnd() throws IOException {
        return !hasNext;
    }

    @Override
    public RowData nextRecord(RowData reuse) throws IOException {
        try {
            if (!hasNext) {
                return null;
            }
            // The converter reads the row under the cursor, so conversion must come before
            // resultSet.next() moves it.
            RowData row = rowConverter.toInternal(resultSet);
            // update hasNext after we've read the record
            hasNext = resultSet.next();
            readLineNumber++;

            // limit读取
            if (Objects.nonNull(limit) && !isTableMode) {
                // Example: with limit 100, the 100th call sets readLineNumber to 100 and hasNext
                // becomes false. reachedEnd then stops the read at exactly 100 rows, even if more
                // remain.
                if (readLineNumber >= limit) {
                    hasNext = false;
                }
            }

            return row;
        } catch (SQLException se) {
            throw new IOException("Couldn't read data - " + se.getMessage(), se);
        } catch (NullPointerException npe) {
            throw new IOException("Couldn't access resultSet", npe);
        }

    }

    @Override
    public void openInputFormat() throws IOException {
        try {
            Connection dbConn = taosdbConnectionProvider.getOrEstablishConnection();
            // Prepared once per task instance and reused by every open call for its splits.
            prepareStatement = dbConn.prepareStatement(queryTemplate, resultSetType, resultSetConcurrency);
        } catch (SQLException se) {
            throw new IllegalArgumentException("open() failed:" + se.getMessage(), se);
        } catch (ClassNotFoundException cnfe) {
            throw new IllegalArgumentException("JDBC-Class not found. - " + cnfe.getMessage(), cnfe);
        }
    }

    @Override
    public void closeInputFormat() throws IOException {
        try {
            if (prepareStatement != null) {
                prepareStatement.close();
            }
        } catch (SQLException se) {
            LOG.info(String.format("Inputformat prepareStatement couldn't be closed - %s", se.getMessage()));
        }
        finally {
            prepareStatement = null;
        }
        // The connection is closed after the statement it created.
        taosdbConnectionProvider.closeConnection();

    }

    @Override
    public void open(InputSplit split) throws IOException {
        try {
            if (prepareStatement == null) {
                throw new SQLException("创建的prepareStatement不能为null");
            }
            // Reset per split so the limit counts only the rows of this query run.
            readLineNumber = 0;
            resultSet = prepareStatement.executeQuery();
            // Reading ahead one row lets an empty result report reachedEnd before any nextRecord
            // call.
            hasNext = resultSet.next();
        } catch (SQLException e) {
            throw new IOException("open() failed.", e);
        }

    }
}
