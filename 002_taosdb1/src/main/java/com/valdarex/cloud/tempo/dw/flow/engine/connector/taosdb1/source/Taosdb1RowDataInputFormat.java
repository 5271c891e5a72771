/*
 * Taosdb1-specific input format that adds no behavior of its own. Every constructor argument goes
 * unchanged to AbstractTaosdbRowDataInputFormat, which carries out the read using the given
 * connection provider, query, row converter, limit and table-mode flag.
 */
package com.valdarex.cloud.tempo.dw.flow.engine.connector.taosdb1.source;

import com.valdarex.cloud.tempo.dw.flow.engine.connector.taosdb.base.internal.connection.TaosdbConnectionProvider;
import com.valdarex.cloud.tempo.dw.flow.engine.connector.taosdb.base.internal.converter.TaosdbRowConverter;
import com.valdarex.cloud.tempo.dw.flow.engine.connector.taosdb.base.source.AbstractTaosdbRowDataInputFormat;

import org.apache.flink.api.common.typeinfo.TypeInformation;
import org.apache.flink.table.data.RowData;

public class Taosdb1RowDataInputFormat extends AbstractTaosdbRowDataInputFormat {

    public Taosdb1RowDataInputFormat(TaosdbConnectionProvider taosdbConnectionProvider,
                                     String queryTemplate,
                                     TaosdbRowConverter rowConverter,
                                     TypeInformation<RowData> rowDataTypeInfo,
                                     Long limit,
                                     boolean isTableMode) {
        // The query comes in finished from the table source and is passed on as the template,
        // together with the limit and table-mode flag that were chosen there.
        super(taosdbConnectionProvider,queryTemplate, rowConverter, rowDataTypeInfo, limit, isTableMode);
    }


}
