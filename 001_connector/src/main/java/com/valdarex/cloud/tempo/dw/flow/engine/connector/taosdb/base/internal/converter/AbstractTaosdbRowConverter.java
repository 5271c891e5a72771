package com.valdarex.cloud.tempo.dw.flow.engine.connector.taosdb.base.internal.converter;

import java.io.Serializable;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.flink.table.data.GenericRowData;
import org.apache.flink.table.data.RowData;
import org.apache.flink.table.types.logical.LogicalType;
import org.apache.flink.table.types.logical.RowType;

/**
 * Description: taosdb数据值转换抽象类，每个字段一个转换器
 *
 */
public abstract class AbstractTaosdbRowConverter implements TaosdbRowConverter {

    private static final long serialVersionUID = 1L;

    protected final TaosdbDeserializationConverter[] toInternalConverters;

    public AbstractTaosdbRowConverter(RowType rowType) {
        this.toInternalConverters = rowType.getFields().stream()
                .map(field -> createInternalConverter(field.getType()))
                .toArray(TaosdbDeserializationConverter[]::new);
    }

    /**
     * Reads each field with getObject(pos + 1). A SQL NULL stays null.
     */
    @Override
    public RowData toInternal(ResultSet resultSet) throws SQLException {
        GenericRowData genericRowData = new GenericRowData(toInternalConverters.length);
        for (int pos = 0; pos < toInternalConverters.length; pos++) {
            Object field = resultSet.getObject(pos + 1);
            genericRowData.setField(pos, field == null ? null : toInternalConverters[pos].deserialize(field));
        }
        return genericRowData;
    }

    /**
     * 根据字段类型创建转换器
     * @param type 字段类型
     * @return 转换器
     */
    protected abstract TaosdbDeserializationConverter createInternalConverter(LogicalType type);

    /**
     * 将taos-db驱动返回值转换为Flink内部类型
     */
    @FunctionalInterface
    public interface TaosdbDeserializationConverter extends Serializable {
        Object deserialize(Object taosdbField) throws SQLException;
    }
}
