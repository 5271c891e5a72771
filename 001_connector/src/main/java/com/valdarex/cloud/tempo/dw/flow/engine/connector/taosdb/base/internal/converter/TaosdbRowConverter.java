package com.valdarex.cloud.tempo.dw.flow.engine.connector.taosdb.base.internal.converter;

import java.io.Serializable;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.flink.table.data.RowData;

/**
 * Description: taosdb数据值转换接口
 *
 */
public interface TaosdbRowConverter extends Serializable {

    /**
     * 将taos-db返回值转换为Flink内部类型
     * @param resultSet taos-db抽取返回值
     * @return Flink内部数据类型（[RowData]的实现类）
     * @throws SQLException
     */
    RowData toInternal(ResultSet resultSet) throws SQLException;

}
