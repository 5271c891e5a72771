/*
 * Chooses, for each column's logical type, a function that turns a value read from the database
 * into Flink's internal row data form.
 */
package com.valdarex.cloud.tempo.dw.flow.engine.connector.taosdb2.converter;

import com.valdarex.cloud.tempo.dw.flow.engine.connector.taosdb.base.internal.converter.AbstractTaosdbRowConverter;

import java.sql.Timestamp;

import org.apache.flink.table.data.StringData;
import org.apache.flink.table.data.TimestampData;
import org.apache.flink.table.types.logical.LogicalType;
import org.apache.flink.table.types.logical.RowType;

public class Taosdb2RowConverter extends AbstractTaosdbRowConverter {

    public Taosdb2RowConverter(RowType rowType) {
        super(rowType);
    }

    @Override
    protected TaosdbDeserializationConverter createInternalConverter(LogicalType type) {
        switch (type.getTypeRoot()) {
            case NULL:
                return val -> null;
            case BOOLEAN:
            case FLOAT:
            case DOUBLE:
            case INTEGER:
            case BIGINT:
            case VARBINARY:
            case SMALLINT:
                // Values are passed on unchanged, so each must already be the Java class Flink
                // uses internally, such as Long for BIGINT or byte[] for VARBINARY.
                return val -> val;
            case VARCHAR:
                return val -> StringData.fromString((String) val);
            case TINYINT:
                return val -> ((Byte) val).byteValue();
            case TIMESTAMP_WITH_TIME_ZONE:
            case TIMESTAMP_WITHOUT_TIME_ZONE:
                // Both timestamp kinds expect a java.sql.Timestamp; any other class fails with
                // ClassCastException.
                return val -> TimestampData.fromTimestamp((Timestamp) val);
            default:
                // Types not listed, such as DECIMAL or DATE, fail as soon as the converter for
                // that column is built.
                throw new UnsupportedOperationException("Unsupported type:" + type);
        }
    }
}
