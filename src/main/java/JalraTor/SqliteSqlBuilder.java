package JalraTor;

import cdata.sql.RebuildOptions;
import cdata.sql.SqlBuilder;

/**
 * Builds statements in the Sqlite dialect
 */
class SqliteSqlBuilder extends SqlBuilder {
    public SqliteSqlBuilder() {
        // use the Sqlite rebuild options
        super(null);

        // The shared SQLite options are cloned, so changing this builder's options leaves the
        // shared instance untouched.
        setBuildOptions(RebuildOptions.SQLite.clone());
    }

    @Override
    public String getDialect() {
        return "Sqlite";
    }

    @Override
    public SqlBuilder clone() {
        return new SqliteSqlBuilder();
    }
}
