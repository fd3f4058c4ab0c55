/*
 * Rewrites columns of a parsed SQL statement using the rename and alias rules registered through
 * the two add methods, which must be called before the modifier runs. For each visited column, the
 * code resolves the column's table through the statement and works out a clause code. It then
 * collects the rules that match, in the order they were added, and applies them one after another
 * before handing the column to the base modifier. Rename rules act in any clause and keep an
 * existing alias. Alias rules act only in the select list and give an unaliased column its own
 * name as alias.
 */
package JalraTor;

import cdata.sql.CLAUSE_TYPE;
import cdata.sql.SqlColumn;
import cdata.sql.SqlGeneralColumn;
import cdata.sql.SqlModifier;
import cdata.sql.SqlTable;
import cdata.sql.SqlWildcardColumn;

import java.util.ArrayList;

class ColumnMappingModifier extends SqlModifier {

  /**
   * Insertion order is also the order of application, and the order matters when a rename and an
   * alias rule hit the same column.
   */
  private ArrayList<ColumnRule> rules = new ArrayList<ColumnRule>();

  public ColumnMappingModifier() {}

  public void addRenameRule(String catalog, String schema, String table, String columnName, String newName) {
    RenameRule r = new RenameRule(catalog, schema, table, columnName, newName);
    rules.add(r);
  }

  public void addAliasRule(String catalog, String schema, String table, String columnName) {
    AliasRule r = new AliasRule(catalog, schema, table, columnName);
    rules.add(r);
  }

  @Override
  protected SqlColumn modifyColumn(SqlColumn c) throws Exception {
    // All matches are computed once from the unmodified column, so an earlier rule that changes
    // the name does not stop later rules. With column Id, a rename Id to Key added before an alias
    // rule on Id gives Key AS Key. Added the other way round, the result is Key AS Id.
    ColumnRule[] rules = matchingRules(clauseCode(c), c);
    for (ColumnRule rule : rules) {
      c = rule.apply(c);
    }
    return super.modifyColumn(c);
  }

  private ColumnRule[] matchingRules(int clause, SqlColumn column) {
    ArrayList<ColumnRule> matches = new ArrayList<ColumnRule>();
    int count = rules.size();
    // An unqualified column passes null to the lookup. When no table resolves, catalog, schema and
    // table all reach the rules as null.
    SqlTable table = statement.getResolvedTable(column.getTable() == null ? null : column.getTable().getName());
    for (int i = 0; i < count; i++) {
      ColumnRule rule = rules.get(i);
      if ((table == null && rule.matches(clause, null, null, null, column.getColumnName())) ||
          (table != null && rule.matches(clause, table.getCatalog(), table.getSchema(), table.getName(), column
              .getColumnName()))) {
        matches.add(rule);
      }
    }
    ColumnRule[] matchingRules = new ColumnRule[matches.size()];
    matchingRules = matches.toArray(matchingRules);
    return matchingRules;
  }

  // 1: select list, 3: criteria, 4: group by, 5: having, 6: order by, 0: other
  private int clauseCode(SqlColumn c) {
    int code = 0;
    // Select-list membership is tested before the current clause, so a column object found in the
    // statement's columns always gets 1, whatever clause is being walked.
    if (statement.getColumns().indexOf(c) > -1) {
      code = 1;
    } else if (clause == CLAUSE_TYPE.CRITERIA) {
      code = 3;
    } else if (clause == CLAUSE_TYPE.ORDERBY) {
      code = 6;
    } else if (clause == CLAUSE_TYPE.HAVING) {
      code = 5;
    } else if (clause == CLAUSE_TYPE.GROUPBY) {
      code = 4;
    }
    return code;
  }

  /**
   * Matches only clause 1, the select list. A null catalog, schema, table or column name in the
   * rule acts as a wildcard.
   */
  class AliasRule extends ColumnRule {

    private String catalog;
    private String schema;
    private String table;
    private String columnName;

    public AliasRule(String catalog, String schema, String table, String columnName) {
      this.catalog = catalog;
      this.schema = schema;
      this.table = table;
      this.columnName = columnName;
    }

    @Override
    protected SqlColumn apply(SqlColumn c) {
      // Wildcard columns and columns that already have an alias are returned unchanged. Otherwise
      // a new column is built from the same table, name and value expression, with the name
      // repeated as the alias.
      if (c instanceof SqlGeneralColumn && !(c instanceof SqlWildcardColumn) && !c.hasAlias()) {
        c = new SqlGeneralColumn(c.getTable(), c.getColumnName(), c.getColumnName(), c.getValueExpr());
      }
      return c;
    }
    
    @Override
    protected boolean matches(int clause, String catalog, String schema, String table, String columnName) {
      if (clause == 1 && (this.catalog == null || StringUtils3.namesMatch(catalog, this.catalog))
          && (this.schema == null || StringUtils3.namesMatch(schema, this.schema))
          && (this.table == null || StringUtils3.namesMatch(table, this.table))
          && (this.columnName == null || StringUtils3.namesMatch(columnName, this.columnName))) {
        return true;
      }
      return false;
    }
  }

  /**
   * Matches in every clause. Null catalog, schema or table in the rule act as wildcards.
   */
  class RenameRule extends ColumnRule {

    private String catalog;
    private String schema;
    private String table;
    private String columnName;
    private String newName;

    public RenameRule(String catalog, String schema, String table, String columnName, String newName) {
      this.catalog = catalog;
      this.schema = schema;
      this.table = table;
      this.columnName = columnName;
      this.newName = newName;
    }

    @Override
    protected boolean matches(int clause, String catalog, String schema, String table, String columnName) {
      if ((this.catalog != null && !StringUtils3.namesMatch(catalog, this.catalog))
          || (this.schema != null && !StringUtils3.namesMatch(schema, this.schema))
          || (this.table != null && !StringUtils3.namesMatch(table, this.table))
          || !StringUtils3.namesMatch(columnName, this.columnName)) {
        return false;
      }
      return true;
    }

    @Override
    protected SqlColumn apply(SqlColumn c) {
      if (c instanceof SqlGeneralColumn && !(c instanceof SqlWildcardColumn)) {
        // An existing alias is carried over, so a query's output name stays the same while the
        // underlying column is renamed. A column without an alias stays without one.
        if (c.hasAlias()) {
          c = new SqlGeneralColumn(c.getTable(), newName, c.getAlias(), c.getValueExpr());
        } else {
          c = new SqlGeneralColumn(c.getTable(), newName, c.getValueExpr());
        }
      }
      return c;
    }
  }

  /**
   * A rule tells, from the clause code and the column's resolved names, whether it applies, and
   * gives the rewritten column.
   */
  abstract class ColumnRule {
    protected abstract boolean matches(int clause, String catalog, String schema, String table, String columnName);

    /**
     * May return a new column object rather than changing the given one, so the caller must keep
     * the returned value.
     */
    protected abstract SqlColumn apply(SqlColumn c);
  }
}
