/*
 * Checks that column references in a SELECT trace to one of its FROM sources and throws an Unknown
 * column error when one does not; statements other than SELECT are ignored. visit(SqlStatement)
 * first gathers the sources into the shared columns collection by passing each FROM table to two
 * TableCollector instances, one for nested queries and one for simple tables. It then walks the
 * select list, WHERE, GROUP BY, HAVING and ORDER BY, descending formulas and condition or operator
 * trees. A reference passes if a matching source table, a nested query's output alias or, for
 * ORDER BY and GROUP BY, a select-list alias covers it. The other visit overloads do nothing.
 */
package JalraTor;

import cdata.sql.CLAUSE_TYPE;
import cdata.sql.ISqlElement;
import cdata.sql.ISqlElementComparable;
import cdata.sql.ISqlQueryVisitor;
import cdata.sql.ITableMatch;
import cdata.sql.SqlCollection;
import cdata.sql.SqlColumn;
import cdata.sql.SqlCommonTableExpression;
import cdata.sql.SqlCondition;
import cdata.sql.SqlConditionNode;
import cdata.sql.SqlCriteria;
import cdata.sql.SqlExpression;
import cdata.sql.SqlFormulaColumn;
import cdata.sql.SqlGeneralColumn;
import cdata.sql.SqlOperationExpression;
import cdata.sql.SqlOrderSpec;
import cdata.sql.SqlSelectStatement;
import cdata.sql.SqlStatement;
import cdata.sql.SqlTable;
import cdata.sql.SqlUtilities;
import cdata.sql.SqlWildcardColumn;
import cdata.sql.TablePartType;

import java.util.Iterator;

public final class SqlColumnSourceChecker implements ISqlQueryVisitor {
   /**
    * Despite its name this holds the FROM sources found for the current statement; both collectors
    * write into it and it is cleared at the start of each SELECT, so one instance holds the state
    * of one statement at a time.
    */
   private final SqlCollection<SqlTable> columns = new SqlCollection();
   private final TableCollector nestedQueryMatcher = new TableCollector(this.columns, new NestedQueryTableMatcher());
   private final TableCollector simpleTableMatcher = new TableCollector(this.columns, new SimpleTableMatcher());

   public void visit(SqlTable table) throws ConnectorException {
   }

   public void visit(SqlStatement statement) throws ConnectorException {
      if(statement instanceof SqlSelectStatement) {
         SqlSelectStatement select = (SqlSelectStatement)statement;
         SqlCollection tables = select.getTables();
         this.columns.clear();
         Iterator iterator = tables.iterator();

         while(iterator.hasNext()) {
            SqlTable table = (SqlTable)iterator.next();

            // The nested-query matcher runs before the simple-table matcher, and any failure while
            // collecting is rethrown as a ConnectorException carrying the cause's description.
            try {
               table.accept(this.nestedQueryMatcher);
               table.accept(this.simpleTableMatcher);
            } catch (Exception e) {
               throw new ConnectorException("SqlColumnSourceChecker", StringUtils3.describe(e));
            }
         }

         iterator = select.getColumns().iterator();

         while(iterator.hasNext()) {
            SqlColumn column = (SqlColumn)iterator.next();
            this.checkColumn(column, CLAUSE_TYPE.COLUMNS, select.getColumns());
         }

         if(select.getCriteria() != null) {
            this.checkExpression(select.getCriteria(), CLAUSE_TYPE.CRITERIA, select.getColumns());
         }

         if(select.getGroupBy() != null) {
            iterator = select.getGroupBy().iterator();

            while(iterator.hasNext()) {
               SqlExpression expression = (SqlExpression)iterator.next();
               // Only bare columns in GROUP BY and ORDER BY are checked; other expressions there
               // are not descended into.
               if(expression instanceof SqlColumn) {
                  this.checkColumn((SqlColumn)expression, CLAUSE_TYPE.GROUPBY, select.getColumns());
               }
            }
         }

         if(select.getHavingClause() != null) {
            // HAVING is checked as CRITERIA, so unlike ORDER BY and GROUP BY it gets no
            // select-list alias fallback.
            this.checkExpression(select.getHavingClause(), CLAUSE_TYPE.CRITERIA, select.getColumns());
         }

         if(select.getOrderBy() != null) {
            iterator = select.getOrderBy().iterator();

            while(iterator.hasNext()) {
               SqlOrderSpec spec = (SqlOrderSpec)iterator.next();
               if(spec.getExpr() instanceof SqlColumn) {
                  this.checkColumn((SqlColumn)spec.getExpr(), CLAUSE_TYPE.ORDERBY, select.getColumns());
               }
            }
         }

      }
   }

   /**
    * A formula is checked through its parameters, so a formula over x checks x; wildcards need no
    * source, and column kinds other than general columns pass unchecked.
    */
   private void checkColumn(SqlColumn column, CLAUSE_TYPE type, SqlCollection<SqlColumn> selectColumns) throws ConnectorException {
      Iterator iterator;
      if(column instanceof SqlFormulaColumn) {
         iterator = ((SqlFormulaColumn)column).getParameters().iterator();

         while(iterator.hasNext()) {
            SqlExpression parameter = (SqlExpression)iterator.next();
            this.checkExpression(parameter, type, selectColumns);
         }

      } else if(!(column instanceof SqlWildcardColumn)) {
         if(column instanceof SqlGeneralColumn) {
            this.checkGeneralColumn((SqlGeneralColumn)column, type, selectColumns);
         }
      }
   }

   /**
    * Both sides of conditions, criteria and operation expressions are descended; expressions of
    * any other kind are not examined.
    */
   private void checkExpression(SqlExpression expression, CLAUSE_TYPE type, SqlCollection<SqlColumn> selectColumns) throws ConnectorException {
      if(expression instanceof SqlColumn) {
         this.checkColumn((SqlColumn)expression, type, selectColumns);
      } else if(expression instanceof SqlConditionNode) {
         if(expression instanceof SqlCondition) {
            this.checkExpression(((SqlCondition)expression).getLeft(), type, selectColumns);
            this.checkExpression(((SqlCondition)expression).getRight(), type, selectColumns);
         } else if(expression instanceof SqlCriteria) {
            this.checkExpression(((SqlCriteria)expression).getLeft(), type, selectColumns);
            this.checkExpression(((SqlCriteria)expression).getRight(), type, selectColumns);
         }
      } else if(expression instanceof SqlOperationExpression) {
         SqlOperationExpression operation = (SqlOperationExpression)expression;
         this.checkExpression(operation.getLeft(), type, selectColumns);
         this.checkExpression(operation.getRight(), type, selectColumns);
      }

   }

   private void checkGeneralColumn(SqlGeneralColumn column, CLAUSE_TYPE type, SqlCollection<SqlColumn> selectColumns) throws ConnectorException {
      SqlCollection matchedTables = new SqlCollection();
      Iterator iterator = this.columns.iterator();

      // a pseudo table among the sources skips the check
      SqlTable table;
      // The loop only advances through the sources; the check inside runs once the iterator is
      // exhausted, and meeting a pseudo table ends the loop, so the method returns with nothing
      // checked.
      do {
         if(!iterator.hasNext()) {
            // A qualified reference keeps only sources whose alias matches the qualifier; an
            // unqualified one considers every source.
            if(column.getTable() != null) {
               SqlUtilities.fetchElement(this.columns, matchedTables, new SqlColumnSourceChecker.TableAliasComparer(column.getTable().getAlias()));
            } else {
               matchedTables = this.columns;
            }

            SqlCollection matchedColumns = new SqlCollection();
            Iterator<SqlTable> tableIterator = matchedTables.iterator();

            while(tableIterator.hasNext()) {
               table = tableIterator.next();
               // A matching source table accepts the column without looking at its columns.
               if(table.isSourceTable()) {
                  return;
               }

               // A nested query accepts the column when its select list holds that alias or a
               // wildcard.
               if(table.isNestedQueryTable()) {
                  SqlUtilities.fetchElement(table.getQuery().getColumns(), matchedColumns, new SqlColumnSourceChecker.ColumnAliasComparer(column.getColumnName()));
                  if(matchedColumns.size() > 0) {
                     return;
                  }
               }
            }

            // Example: if the only source is a nested query that exposes just a and is not a
            // source table, ORDER BY x passes here when the select list has a AS x, while WHERE x
            // throws; a qualified q.x never gets this fallback.
            if((type == CLAUSE_TYPE.ORDERBY || type == CLAUSE_TYPE.GROUPBY) && column.getTable() == null) {
               SqlUtilities.fetchElement(selectColumns, matchedColumns, new SqlColumnSourceChecker.ColumnAliasComparer(column.getColumnName()));
               if(matchedColumns.size() > 0) {
                  return;
               }
            }

            throw ErrorFactory4.create(null, "Unknown column '{0}'.", new Object[]{column.getAlias()});
         }

         table = (SqlTable)iterator.next();
      } while(!table.isPseudoTable());

   }

   public void visit(SqlColumn column) throws ConnectorException {
   }

   public void visit(SqlConditionNode node) throws ConnectorException {
   }

   public void visit(SqlCommonTableExpression expression) throws ConnectorException {
   }

   public SqlColumnSourceChecker() throws Exception {
   }

   /**
    * match returns 0 for accept: equal alias by equalsIgnoreCase, or any wildcard column, so a
    * nested SELECT * covers every name; null gives -1.
    */
   final class ColumnAliasComparer<T extends SqlColumn> implements ISqlElementComparable {
      private final String columnName;

      public ColumnAliasComparer(String columnName) {
         this.columnName = columnName;
      }

      public int match(T column) {
         if(null == column) {
            return -1;
         } else if(StringUtils3.equalsIgnoreCase(this.columnName, column.getAlias())) {
            return 0;
         } else {
            return column instanceof SqlWildcardColumn?0:-1;
         }
      }

      public int compareTo(ISqlElement element) {
         return this.match((T)(SqlColumn)element);
      }
   }

   /**
    * Returns 0 when the table's alias equals the qualifier by equalsIgnoreCase, and -1 for null or
    * a different alias.
    */
   class TableAliasComparer<T extends SqlTable> implements ISqlElementComparable {
      private final String alias;

      public TableAliasComparer(String alias) {
         this.alias = alias;
      }

      public int match(T table) {
         if(null == table) {
            return -1;
         } else {
            return StringUtils3.equalsIgnoreCase(this.alias, ((SqlTable)table).getAlias())?0:-1;
         }
      }

      public int compareTo(ISqlElement element) {
         return this.match((T)(SqlTable)element);
      }
   }

   /**
    * Accepts simple tables, table-valued functions and pivots; unwind answers true only for
    * NestedJoin parts.
    */
   class SimpleTableMatcher implements ITableMatch {
      public SqlTable create(SqlTable table, TablePartType type) {
         // The copy keeps only the name and alias; catalog and schema are passed as null.
         return SqlTable.createBuilder(null, null, table.getName()).setAlias(table.getAlias()).build();
      }

      public boolean accept(SqlTable table, TablePartType type) {
         return TablePartType.SimpleTable == type || TablePartType.TVF == type || TablePartType.Pivot == type;
      }

      public boolean unwind(SqlTable table, TablePartType type) {
         return type == TablePartType.NestedJoin?true:false;
      }
   }

   class NestedQueryTableMatcher implements ITableMatch {
      public SqlTable create(SqlTable table, TablePartType type) {
         // For a nested join the first nested query down the chain supplies the query while the
         // outer table's alias is kept, so references qualified with the outer alias resolve
         // against the inner select list.
         if(table.isNestedJoinTable()) {
            for(SqlTable nestedJoin = table.getNestedJoin(); nestedJoin != null; nestedJoin = nestedJoin.getNestedJoin()) {
               if(nestedJoin.isNestedQueryTable()) {
                  return SqlTable.createNestedQueryBuilder(nestedJoin.getQuery()).setAlias(table.getAlias()).build();
               }

               if(!nestedJoin.isNestedJoinTable()) {
                  break;
               }
            }
         }

         return SqlTable.createNestedQueryBuilder(table.getQuery()).setAlias(table.getAlias()).build();
      }

      /**
       * A nested join is accepted only when its chain of nested joins reaches a nested query; a
       * link that is not a nested join, or that has its own join, ends the search with false.
       */
      public boolean accept(SqlTable table, TablePartType type) {
         if(TablePartType.NestedQuery == type) {
            return true;
         } else if(TablePartType.NestedJoin == type) {
            for(SqlTable nestedJoin = table.getNestedJoin(); null != nestedJoin; nestedJoin = nestedJoin.getNestedJoin()) {
               if(nestedJoin.isNestedQueryTable()) {
                  return true;
               }

               if(!nestedJoin.isNestedJoinTable() || nestedJoin.hasJoin()) {
                  return false;
               }
            }

            return false;
         } else {
            return false;
         }
      }

      public boolean unwind(SqlTable table, TablePartType type) {
         return TablePartType.NestedJoin == type?true:false;
      }
   }
}
