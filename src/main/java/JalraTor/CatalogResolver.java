/*
 * Picks the catalog name a statement should run against, using the statement held by a classifier
 * and the defaults of a catalog context. resolve checks cases in a fixed order: a missing or
 * unclassified statement, DESCRIBE, SHOW, a statement with no table or on DUAL, and finally the
 * first schema- or catalog-qualified table found by walking the statement with TableMatcher. When
 * nothing qualifies, it falls back to the default catalog or to "INFORMATION_SCHEMA".
 */
package JalraTor;

import cdata.sql.ITableMatch;
import cdata.sql.SqlCollection;
import cdata.sql.SqlStatement;
import cdata.sql.SqlTable;
import cdata.sql.SqlUtilities;
import cdata.sql.TablePartType;

final class CatalogResolver {

    private final CatalogContext table;

    private StatementClassifier classifier;

    public CatalogResolver(CatalogContext table) {
        this.table = table;
    }

    /**
     * Must be called before resolve, which reads the classifier without a null check.
     */
    public CatalogResolver withClassifier(StatementClassifier classifier) {
        this.classifier = classifier;
        return this;
    }

    public String resolve() {
        SqlStatement stmt = classifier.getStatement();
        if (stmt == null || classifier.getType() == StatementType2.OTHERS) {
            return table.getDefaultCatalog() != null && table.getDefaultCatalog().length() > 0 ? table.getDefaultCatalog() : "INFORMATION_SCHEMA";
        }

        if (classifier.getType() == StatementType2.DESCRIBE) {
            // The schema of a DESCRIBE target wins; otherwise a non-empty default catalog is used,
            // else "INFORMATION_SCHEMA".
            return stmt.getTable().getSchema() != null ? stmt.getTable().getSchema() : table.getDefaultCatalog() != null && table.getDefaultCatalog().length() > 0 ? table.getDefaultCatalog() : "INFORMATION_SCHEMA";
        }

        if (stmt instanceof ShowStatement) {
            if (((ShowStatement) stmt).getTargetSchema() != null) {
                return ((ShowStatement) stmt).getTargetSchema();
            }
            // A SHOW that has neither a target schema nor a default catalog falls through to the
            // table checks below.
            if (table.hasDefaultCatalog()) {
                return table.getDefaultCatalog();
            }
        }

        if (stmt.getTable() == null) {
            return "INFORMATION_SCHEMA";
        }

        if (StringUtils3.equalsIgnoreCase("DUAL", stmt.getTableName())) {
            return "INFORMATION_SCHEMA";
        }

        SqlCollection tableList = new SqlCollection();
        try {
            // Errors while walking the tables are ignored, which leaves the list empty and leads
            // to the default-catalog fallback.
            tableList = SqlUtilities.getTables(stmt, new TableMatcher());
        } catch (Exception e) {
        }
        if (tableList.size() == 0) {
            // Here only a null default is replaced, so an empty default catalog is returned as it
            // is.
            return table.getDefaultCatalog() != null ? table.getDefaultCatalog() : "INFORMATION_SCHEMA";
        }

        // Prefers the first match's catalog and uses its schema when the catalog is null.
        return ((SqlTable) tableList.get(0)).getCatalog() != null ? ((SqlTable) tableList.get(0)).getCatalog() : ((SqlTable) tableList.get(0)).getSchema();
    }


    /**
     * Collects only the first qualified simple table: once create has recorded firstMatch, accept
     * and unwind both return false, which stops further matching and descent.
     */
    class TableMatcher implements ITableMatch {
        private SqlTable firstMatch;

        private TableMatcher() {
        }

        @Override
        public SqlTable create(SqlTable table, TablePartType tPartType) {
            SqlTable tNew = SqlTable.createBuilder(table.getCatalog(), table.getSchema(), table.getName()).setAlias(table.getAlias()).build();
            if (firstMatch == null) {
                firstMatch = tNew;
            }
            return tNew;
        }

        @Override
        public boolean accept(SqlTable table, TablePartType tPartType) {
            if (firstMatch != null) {
                return false;
            }

            // Tables with neither a schema nor a catalog are skipped, so they never decide the
            // catalog.
            if (TablePartType.SimpleTable == tPartType && (table.getSchema() != null || table.getCatalog() != null)) {
                return true;
            } else {
                return false;
            }
        }

        @Override
        public boolean unwind(SqlTable table, TablePartType tPartType) {
            if (firstMatch != null) {
                return false;
            }

            // Descends into nested queries and simple tables, so a qualified table inside a
            // subquery can still be found.
            if (TablePartType.NestedQuery == tPartType) {
                return true;
            } else if (TablePartType.SimpleTable == tPartType) {
                return true;
            } else {
                return false;
            }
        }
    }
} // end class CatalogResolver
