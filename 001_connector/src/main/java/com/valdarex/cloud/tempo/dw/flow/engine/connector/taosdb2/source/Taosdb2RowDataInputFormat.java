/*
 * Adds no behaviour of its own. The constructor forwards the connection provider, the finished
 * query built by the source, the row converter, the produced type information, the row limit and
 * the table-mode flag to AbstractTaosdbRowDataInputFormat, whose logic applies unchanged.
 */
package com.valdarex.cloud.tempo.dw.flow.engine.connector.taosdb2.source;

import com.valdarex.cloud.tempo.dw.flow.engine.connector.taosdb.base.internal.connection.TaosdbConnectionProvider;
import com.valdarex.cloud.tempo.dw.flow.engine.connector.taosdb.base.internal.converter.TaosdbRowConverter;
import com.valdarex.cloud.tempo.dw.flow.engine.connector.taosdb.base.source.AbstractTaosdbRowDataInputFormat;

import org.apache.flink.api.common.typeinfo.TypeInformation;
import org.apache.flink.table.data.RowData;

public class Taosdb2RowDataInputFormat extends AbstractTaosdbRowDataInputFormat {
    public Taosdb2RowDataInputFormat(
            TaosdbConnectionProvider taosdbConnectionProvider,
            String queryTemplate,
            TaosdbRowConverter rowConverter,
            TypeInformation<RowData> rowDataTypeInfo,
            Long limit,
            boolean isTableMode) {
        super(
                taosdbConnectionProvider,
                queryTemplate,
                rowConverter,
                rowDataTypeInfo,
                limit,
                isTableMode);
    }
}
