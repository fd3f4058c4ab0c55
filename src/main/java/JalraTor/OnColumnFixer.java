package JalraTor;

import cdata.sql.SqlColumn;
import cdata.sql.SqlConditionNode;
import cdata.sql.SqlGeneralColumn;
import cdata.sql.SqlJoin;
import cdata.sql.SqlModifier;
import cdata.sql.SqlParser;
import cdata.sql.SqlTable;

/**
 * Points each column of a join's ON condition that is qualified by a table's alias at that table,
 * so that it carries the table's name and alias as the columns that JoinOptimizer qualifies do.
 */
final class OnColumnFixer extends ParserRewriter {
  public OnColumnFixer(ParserRewriter next) {
    super(next);
  }

  @Override
  public SqlParser rewrite(SqlParser parser) {
    try {
      new OnConditionModifier(parser.getSelect().getTable()).modify(parser);
    } catch (Exception e) {
      if (this.logger != null)
        this.logger.log(2, this.contextName, StringUtils3.getErrorMessage(e));
    }
    if (this.next != null)
      return this.next.rewrite(parser);
    return parser;
  }

  private static final class OnConditionModifier extends SqlModifier {
    private final SqlTable baseTable;
    private boolean inCondition;

    OnConditionModifier(SqlTable baseTable) {
      this.baseTable = baseTable;
    }

    @Override
    protected SqlJoin modifyJoin(SqlJoin join) throws Exception {
      SqlConditionNode condition = join.getCondition();
      this.inCondition = true;
      SqlConditionNode newCondition = modifyCondition(condition);
      this.inCondition = false;
      SqlTable table = join.getTable();
      SqlTable newTable = modifyTable(table);
      if (condition == newCondition && table == newTable)
        return join;
      return new SqlJoin(join.getJoinType(), newTable, newCondition, join.isEach(), join.hasOuter());
    }

    @Override
    protected SqlColumn modifyColumn(SqlColumn column) throws Exception {
      if (!this.inCondition || !(column instanceof SqlGeneralColumn) || column.getTableName() == null)
        return super.modifyColumn(column);
      SqlGeneralColumn general = (SqlGeneralColumn) column;
      for (SqlTable t = this.baseTable; t != null; t = t.hasJoin() ? t.getJoin().getTable() : null) {
        if (t.hasAlias() && StringUtils3.equalsIgnoreCase(t.getAlias(), general.getTableName())
            && !StringUtils3.equalsIgnoreCase(t.getName(), general.getTableName()))
          return new SqlGeneralColumn(t, general.getColumnName(), general.getAlias(), general.getValueExpr(), general.hasAlias());
      }
      return super.modifyColumn(column);
    }
  }
}
