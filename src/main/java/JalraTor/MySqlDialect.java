/*
 * SQL dialect that renders a subquery statement back to SQL text, using one set of rebuild options
 * chosen at construction.
 */
package JalraTor;

import cdata.sql.Dialect;
import cdata.sql.RebuildOptions;
import cdata.sql.SqlBuilder;
import cdata.sql.SqlQueryStatement;

class MySqlDialect extends Dialect {
    
    private RebuildOptions rebuildOptions;
    
    /**
     * A null argument selects a clone of the MySQL preset; otherwise the given options are cloned,
     * and the clone is used for every later build.
     */
    public MySqlDialect(RebuildOptions wrappedRebuildOptions) {
        if(wrappedRebuildOptions == null) {
            this.rebuildOptions = RebuildOptions.MySQL.clone();
        } else {
            this.rebuildOptions = wrappedRebuildOptions.clone();
        }
    }
    
    @Override
    public String buildSubQuery(SqlQueryStatement query) throws Exception {
        
        SqlBuilder builder = SqlBuilder.createBuilder(this);
        builder.setBuildOptions(this.rebuildOptions);
        builder.setStatement(query);
        
        return builder.build();
    }
}
