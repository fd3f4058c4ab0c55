/*
 * Rewrites a parsed statement by passing each plain table reference through a chain of ViewHandler
 * filters. applyFilters installs the filter list, resets the change flag and runs the inherited
 * modify pass, which calls modifyTable for tables and modifyColumn for columns; nested joins and
 * subqueries recurse through the base class. Columns whose table a filter turns into an inline
 * query are re-pointed at that query's alias. In top-level-only mode tables stay as they were and
 * the outcome is recorded only in the modified flag.
 */
package JalraTor;

import cdata.sql.SqlColumn;
import cdata.sql.SqlGeneralColumn;
import cdata.sql.SqlJoin;
import cdata.sql.SqlModifier;
import cdata.sql.SqlParser;
import cdata.sql.SqlTable;
import cdata.sql.SqlWildcardColumn;

import java.util.List;

class FilterSqlModifier extends SqlModifier {

    private boolean changed = false;
    private List<ViewHandler> filters;
    private boolean topLevelOnly = false;
    private boolean modified = false;
    private boolean strictMode = false;

    public FilterSqlModifier(boolean topLevelOnly, boolean strictMode) {
        this.topLevelOnly = topLevelOnly;
        this.strictMode = strictMode;
    }

    /**
     * filters must be assigned before modify runs because both overrides iterate it; changed is
     * reset on each call, while modified is not.
     */
    public boolean applyFilters(List<ViewHandler> filters, SqlParser parser)
            throws Exception {
        this.filters = filters;
        changed = false;
        modify(parser);
        return changed;
    }

    public boolean isModified() {
        return modified;
    }

    @Override
    protected SqlTable modifyTable(SqlTable table) throws Exception {
        if ( table.isNestedJoinTable() || table.isNestedQueryTable() ) {
            // recurse normally for nested joins and subqueries
            return super.modifyTable(table);
        } else {
            // run the table through every filter
        	SqlTable filtered = table;
        	
            // Each filter receives the previous filter's output, so the order of the list decides
            // the result.
            for (ViewHandler viewHandler : filters) {
                filtered = viewHandler.apply(filtered, strictMode);
            }
            
            // A change is detected by reference identity, so a filter that returns the same
            // instance counts as no change.
            if( filtered != table ){
            	changed = true;
            }
            
            // A new table is created if the join was modified
            if (table.hasJoin()) {
                SqlJoin join = table.getJoin();
                // If the recursive join rewrite returns a different object, the table is rebuilt
                // from the filtered table's parts with the new join attached.
                SqlJoin newJoin = modifyJoin(join);
                if (join != newJoin) {
                    changed = true;
                    filtered = SqlTable.createBuilder(
                            filtered.getCatalog(), filtered.getSchema(), filtered.getName())
                            .setAlias(filtered.getAlias())
                            .setJoin(newJoin)
                            .setNestedJoin(filtered.getNestedJoin())
                            .setQuery(filtered.getQuery())
                            .setTableValueFunction(filtered.getTableValueFunction())
                            .setCrossApply(filtered.getCrossApply())
                            .setPivot(filtered.getPivot())
                            .build();
                }
            }

            if( topLevelOnly ){
            	// Because changed never goes back to false within a pass, modified becomes true
            	// from the first plain table whose filters or join changed and stays true.
            	modified = changed;
            	return table;
            }else{
            	return filtered;
            }
        }
    }

    @Override
    protected SqlColumn modifyColumn(SqlColumn column) throws Exception {
        if (column instanceof SqlGeneralColumn) {
            SqlTable t = null;
            if (column.getTable() == null) {
                t = statement.getTable();
            } else {
                t = column.getTable();
            }
            if( t != null ){
            	SqlTable oldTable = t;
            	for(ViewHandler viewHandler : filters){
            		t = viewHandler.apply(t, strictMode);
            	}
            	
            	if( oldTable != t ){
            		// handle inline query filter
            		if( t.isNestedQueryTable() ){
            			// Example: if a filter turns table T into a subquery aliased V, column
            			// T.col becomes V.col and T.* becomes V.*.
            			SqlTable newTable = 
            					SqlTable.createBuilder(t.getAlias()).build();
                        if (column instanceof SqlWildcardColumn) {
                            return new SqlWildcardColumn(newTable);
                        } else {
                            return new SqlGeneralColumn(newTable,
                                    column.getColumnName(), column.getAlias(), 
                                    column.getValueExpr(),
                                    column.hasAlias());
                        }

            		}
            	}
            	
            }
            
        }
        // recurse normally
        return super.modifyColumn(column);
    }

}
