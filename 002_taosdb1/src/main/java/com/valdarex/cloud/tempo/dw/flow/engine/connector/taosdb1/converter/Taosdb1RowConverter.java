/*
 * Maps raw column values read from the database into Flink's internal RowData representation, one
 * converter lambda per logical column type. The base row converter calls createInternalConverter
 * for each field of the RowType passed to the constructor.
 */
package com.valdarex.cloud.tempo.dw.flow.engine.connector.taosdb1.converter;

import com.valdarex.cloud.tempo.dw.flow.engine.connector.taosdb.base.internal.converter.AbstractTaosdbRowConverter;

import java.sql.Timestamp;

import org.apache.flink.table.data.StringData;
import org.apache.flink.table.data.TimestampData;
import org.apache.flink.table.types.logical.LogicalType;
import org.apache.flink.table.types.logical.RowType;

public class Taosdb1RowConverter extends AbstractTaosdbRowConverter {

    public Taosdb1RowConverter(RowType rowType) {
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
            case SMALLINT:
                // These types are passed through unchanged.
                return val -> val;
            // The value must already be a Byte; any other boxed type fails here with a
            // ClassCastException.
            case TINYINT:
                return val -> ((Byte) val).byteValue();
            case VARCHAR:
                // VARCHAR values arrive as String
                return val -> StringData.fromString((String) val);
            case VARBINARY:
                // Bytes are taken from a String using the platform default charset, so the result
                // for non-ASCII text depends on the JVM's settings.
                return val -> ((String) val).getBytes();
            case TIMESTAMP_WITHOUT_TIME_ZONE:
            case TIMESTAMP_WITH_TIME_ZONE:
                // The value is treated as epoch milliseconds, e.g. 1000L becomes one second after
                // the epoch; a non-Long value fails the cast.
                return val -> TimestampData.fromTimestamp(new Timestamp((long)val));
            default:
                // Any type not listed above, such as DECIMAL or DATE, makes converter creation
                // fail when the row type is set up.
                throw new UnsupportedOperationException("Unsupported type:" + type);
        }
    }


}
