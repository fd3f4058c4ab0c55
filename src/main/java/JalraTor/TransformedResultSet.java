/*
 * Wraps another result set and lets a transform event replace its column list, while rows still
 * come from the wrapped source. getMetadata fires the schema event once and builds a map from each
 * output column to a source column position. getValue reads through that map, so getMetadata must
 * run before any value is read. The set is forward-only: previous and absolute always return
 * false.
 */
package JalraTor;

import cdata.sql.ColumnInfo;
import cdata.sql.INextPageWatcher;
import cdata.sql.IResultSet;
import cdata.sql.ITransformEvents;
import cdata.sql.SqlParser;
import cdata.sql.TransformEventArgs;

class TransformedResultSet implements IResultSet {
    private ITransformEvents transformEvents;
    private SqlParser parser;
    private TransformEventArgs transformArgs;
    private Integer[] columnIndexMap;
    private IResultSet source;
    private ColumnInfo[] metadata;

    public TransformedResultSet(ITransformEvents transformEvents, SqlParser parser, IResultSet source) throws Exception {
        this.parser = parser;
        this.transformEvents = transformEvents;
        this.source = source;
        this.transformArgs = new TransformEventArgs(this.parser, source.getMetadata());
        // Sized by the source column count and left empty until getMetadata fills it.
        this.columnIndexMap = new Integer[ this.transformArgs.Columns.length];
    }

    public boolean previous() throws Exception {
        return false;
    }

    public boolean next() throws Exception {
        return this.source.next();
    }

    public boolean absolute(int row) throws Exception {
        return false;
    }

    public void close() throws Exception {
        this.source.close();
    }

    public ColumnInfo[] getMetadata() throws Exception {
        if (this.metadata == null) {
            this.transformEvents.fireTransformSchema(this.transformArgs);
            // With no transformed columns, the source metadata is used as is and each position
            // maps to itself.
            if (this.transformArgs.TransformedColumns == null) {
                this.metadata = this.source.getMetadata();

                for(int i = 0; i<this.transformArgs.Columns.length ; ++i){
                    this.columnIndexMap[i] = i;
                }

            } else {
                this.metadata = this.transformArgs.TransformedColumns;
                // Each output column maps to the first source column whose name matches under
                // namesEqual. Example: output [B, A] over source [A, B] gives the map [1, 0]. An
                // output column with no match keeps a null entry.
                for(int i = 0; i<this.transformArgs.TransformedColumns.length ; ++i){
                    String columnName =  this.transformArgs.TransformedColumns[i].getColumnName();
                    for(int j = 0; j<this.transformArgs.Columns.length; ++j) {
                        if (StringUtils3.namesEqual(columnName, this.transformArgs.Columns[j].getColumnName())) {
                            this.columnIndexMap[i] = j;
                            break;
                        }
                    }
                }
            }
        }

        return this.metadata;
    }

    public Object getValue(int columnIndex) throws Exception {
        return this.source.getValue(this.columnIndexMap[columnIndex]);
    }

    public Object getValue(int columnIndex, int sqlType) throws Exception {
        return this.source.getValue(this.columnIndexMap[columnIndex], sqlType);
    }

    public int getColumnCount() {
        try {
            return this.getMetadata().length;
        } catch (Exception e) {
            return 0;
        }
    }

    public int getRowsAffected() throws Exception {
        return this.source.getRowsAffected();
    }

    public void addNextPageWatcher(INextPageWatcher watcher) {
    }
}
