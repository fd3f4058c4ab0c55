package JalraTor;

import cdata.sql.IResultSet;
import cdata.sql.MetaInfo;

/**
 * A metadata table that the driver keeps no rows for: its result has the table's columns and no
 * rows.
 */
final class EmptyMetaTable extends ColumnMetaDataBase {

    public EmptyMetaTable(MetaInfo[] infos) {
        super(null, infos);
    }

    @Override
    public IResultSet getResultSet() throws Exception {
        return new ListResultSet(columns, nullValue);
    }
}
