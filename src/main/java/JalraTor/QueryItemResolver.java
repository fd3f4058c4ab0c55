/*
 * Answers key lookups against the parser's current statement by rebuilding the requested clause as
 * SQL text. getValues sends each key through resolveValue, which picks the clause
 * case-insensitively and renders it with a fresh SqlBuilder. getValues then wraps the text in a
 * one-element Vector. Writes through setValue are ignored. Each lookup reads the parser's
 * statement anew, so results follow whatever statement the parser holds at that moment.
 */
package JalraTor;

import cdata.sql.QueryParameterCollection;
import cdata.sql.RebuildOptions;
import cdata.sql.SqlBuilder;
import cdata.sql.SqlDeleteStatement;
import cdata.sql.SqlInsertStatement;
import cdata.sql.SqlParser;
import cdata.sql.SqlQueryStatement;
import cdata.sql.SqlSelectStatement;
import cdata.sql.SqlStatement;
import cdata.sql.SqlTable;
import cdata.sql.SqlUpdateStatement;
import cdata.sql.SqlUpsertStatement;

import java.util.Vector;

/**
 * Exposes the parts of the parser's current statement as the "_query" source; each key from
 * getNames names one part, and getValues of a key yields its text.
 */
public class QueryItemResolver implements EngineListener {

   /**
    * Key names matched case-insensitively by resolveValue; ResolvedCriteria is handled there even
    * though getNames does not list it.
    */
   private static String queryKey = "Query";
   private static String selectColumnsKey = "SelectColumns";
   private static String tableKey = "Table";
   private static String isJoinKey = "Isjoin";
   private static String joinTableKey = "Jointable";
   private static String criteriaKey = "Criteria";
   private static String resolvedCriteriaKey = "ResolvedCriteria";
   private static String orderByKey = "Orderby";
   private static String groupByKey = "Groupby";
   private static String limitKey = "Limit";
   private static String offsetKey = "Offset";
   private static String insertSelectKey = "Insertselect";
   private static String updateSelectKey = "Updateselect";
   private static String upsertSelectKey = "Upsertselect";
   private static String deleteSelectKey = "Deleteselect";
   private static String bulkOperationColumnsKey = "Bulkoperationcolumns";
   private static String tempTableColumnsKey = "Temptablecolumns";
   private static String nullUpdatesKey = "Nullupdates";
   private static String schemaOnlyKey = "Isschemaonly";
   private SqlParser parser;
   private QueryParameterCollection parameters;
   /**
    * Only compared with 2, which makes Isschemaonly answer "True".
    */
   private int mode;

   public QueryItemResolver(SqlParser parser, QueryParameterCollection parameters, int mode) {
      this.parser = parser;
      this.parameters = parameters;
      this.mode = mode;
   }

   @Override
   public Vector getValues(String key) throws ConnectorException {
      try {
         String value = this.resolveValue(key);
         // A null text yields null rather than an empty Vector; an unknown key or a missing
         // statement gives "" and so a Vector holding "".
         if(null == value) {
            return null;
         } else {
            Vector result = new Vector();
            result.add(value);
            return result;
         }
      } catch (Exception ex) {
         // Any failure while building is rethrown as a ConnectorException tagged "ADOQueryItem",
         // keeping the cause.
         throw new ConnectorException("ADOQueryItem", ExceptionText.getMessage(ex), ex);
      }
   }

   @Override
   public String setValue(String key, String value) throws ConnectorException {
      // Values cannot be set through this source: every key is accepted, nothing changes, and ""
      // is returned.
      return "";
   }

   @Override
   public String[] getNames() {
      return new String[]{queryKey, selectColumnsKey, tableKey, isJoinKey, joinTableKey, criteriaKey, orderByKey, groupByKey, limitKey, offsetKey, insertSelectKey, updateSelectKey, upsertSelectKey, deleteSelectKey, bulkOperationColumnsKey, tempTableColumnsKey, nullUpdatesKey, schemaOnlyKey};
   }

   @Override
   public String getName() {
      return "_query";
   }

   // Builds the text of the requested part of the parsed statement; "" when it does not apply.
   private String resolveValue(String key) throws Exception {
      SqlBuilder builder = SqlBuilder.createBuilder();
      // Two builders: builder renders parameters as written, while valueBuilder is a clone with
      // ResolveParameterValues turned on and is used only for ResolvedCriteria.
      SqlBuilder valueBuilder = builder.clone();
      RebuildOptions options = valueBuilder.getBuildOptions();
      options.setResolveParameterValues(true);
      valueBuilder.setBuildOptions(options);
      SqlStatement stmt = this.parser.getStatement();
      // With no current statement, every key, Query included, yields "".
      if(stmt != null) {
         if(!StringUtils3.equalsIgnoreCase(queryKey, key)) {
            if(StringUtils3.equalsIgnoreCase(selectColumnsKey, key)) {
               return builder.buildColumns(stmt.getColumns());
            }

            if(StringUtils3.equalsIgnoreCase(tableKey, key)) {
               return builder.buildTable(stmt.getTable());
            }

            if(StringUtils3.equalsIgnoreCase(isJoinKey, key)) {
               return stmt.getTable().hasJoin()?"True":"False";
            }

            if(StringUtils3.equalsIgnoreCase(joinTableKey, key)) {
               SqlTable table = stmt.getTable();
               // JoinTable with no join, or with a null join object, falls through to the final
               // "".
               if(table.hasJoin() && table.getJoin() != null) {
                  return builder.buildTable(table.getJoin().getTable());
               }
            } else {
               if(StringUtils3.equalsIgnoreCase(criteriaKey, key)) {
                  return builder.buildCriteria(stmt.getCriteria());
               }

               if(StringUtils3.equalsIgnoreCase(resolvedCriteriaKey, key)) {
                  return valueBuilder.buildCriteria(stmt.getCriteria());
               }

               // OrderBy and GroupBy apply only to SqlSelectStatement, and Limit and Offset only
               // to SqlQueryStatement; other statement types get "".
               if(StringUtils3.equalsIgnoreCase(orderByKey, key)) {
                  if(stmt instanceof SqlSelectStatement) {
                     return builder.buildOrderBy(((SqlSelectStatement)stmt).getOrderBy());
                  }
               } else {
                  if(StringUtils3.equalsIgnoreCase(groupByKey, key)) {
                     if(stmt instanceof SqlSelectStatement) {
                        return builder.buildGroupBy(((SqlSelectStatement)stmt).getGroupBy());
                     }
                  } else if(StringUtils3.equalsIgnoreCase(limitKey, key)) {
                     if(stmt instanceof SqlQueryStatement) {
                        return builder.buildExpr(((SqlQueryStatement)stmt).getLimitExpr());
                     }
                  } else if(StringUtils3.equalsIgnoreCase(offsetKey, key)) {
                     if(stmt instanceof SqlQueryStatement) {
                        return builder.buildExpr(((SqlQueryStatement)stmt).getOffsetExpr());
                     }
                  } else if(StringUtils3.equalsIgnoreCase(insertSelectKey, key)) {
                     // Each of the four select keys returns the whole statement rebuilt, but only
                     // for its own statement type and only when that statement has a select; for
                     // example, Insertselect on an insert without a select returns "".
                     if(stmt instanceof SqlInsertStatement && ((SqlInsertStatement)stmt).getSelect() != null) {
                        return builder.build(stmt);
                     }
                  } else if(StringUtils3.equalsIgnoreCase(updateSelectKey, key)) {
                     if(stmt instanceof SqlUpdateStatement && ((SqlUpdateStatement)stmt).getSelect() != null) {
                        return builder.build(stmt);
                     }
                  } else if(StringUtils3.equalsIgnoreCase(upsertSelectKey, key)) {
                     if(stmt instanceof SqlUpsertStatement && ((SqlUpsertStatement)stmt).getSelect() != null) {
                        return builder.build(stmt);
                     }
                  } else if(StringUtils3.equalsIgnoreCase(deleteSelectKey, key)) {
                     if(stmt instanceof SqlDeleteStatement && ((SqlDeleteStatement)stmt).getSelect() != null) {
                        return builder.build(stmt);
                     }
                  } else if(StringUtils3.equalsIgnoreCase(bulkOperationColumnsKey, key)) {
                     // Insert, update and upsert use the statement's own column list, but delete
                     // uses the columns of its select.
                     if(stmt instanceof SqlInsertStatement && ((SqlInsertStatement)stmt).getSelect() != null) {
                        return builder.buildColumns(stmt.getColumns());
                     }

                     if(stmt instanceof SqlUpdateStatement && ((SqlUpdateStatement)stmt).getSelect() != null) {
                        return builder.buildColumns(stmt.getColumns());
                     }

                     if(stmt instanceof SqlUpsertStatement && ((SqlUpsertStatement)stmt).getSelect() != null) {
                        return builder.buildColumns(stmt.getColumns());
                     }

                     if(stmt instanceof SqlDeleteStatement && ((SqlDeleteStatement)stmt).getSelect() != null) {
                        return builder.buildColumns(((SqlDeleteStatement)stmt).getSelect().getColumns());
                     }
                  } else if(StringUtils3.equalsIgnoreCase(tempTableColumnsKey, key)) {
                     // Unlike Bulkoperationcolumns, every case here reads the columns of the inner
                     // select.
                     if(stmt instanceof SqlInsertStatement && ((SqlInsertStatement)stmt).getSelect() != null) {
                        return builder.buildColumns(((SqlInsertStatement)stmt).getSelect().getColumns());
                     }

                     if(stmt instanceof SqlDeleteStatement && ((SqlDeleteStatement)stmt).getSelect() != null) {
                        return builder.buildColumns(((SqlDeleteStatement)stmt).getSelect().getColumns());
                     }

                     if(stmt instanceof SqlUpdateStatement && ((SqlUpdateStatement)stmt).getSelect() != null) {
                        return builder.buildColumns(((SqlUpdateStatement)stmt).getSelect().getColumns());
                     }

                     if(stmt instanceof SqlUpsertStatement && ((SqlUpsertStatement)stmt).getSelect() != null) {
                        return builder.buildColumns(((SqlUpsertStatement)stmt).getSelect().getColumns());
                     }
                  } else {
                     if(StringUtils3.equalsIgnoreCase(nullUpdatesKey, key)) {
                        // Delegated to SqlTextBuilder, which receives the whole statement.
                        return (new SqlTextBuilder()).getNullUpdateColumns(stmt);
                     }

                     if(StringUtils3.equalsIgnoreCase(schemaOnlyKey, key)) {
                        // Example: mode 2 gives "True"; any other mode, 0 included, gives "False".
                        return this.mode == 2?"True":"False";
                     }
                  }
               }
            }
         } else if(this.parser != null) {
            // Query returns the parser's original text rather than a rebuild through the builder.
            return this.parser.getOriginal();
         }
      }

      // Reached by unknown keys and by keys whose statement type or select does not fit, for
      // example Orderby on a statement that is not a SqlSelectStatement.
      return "";
   }
}
