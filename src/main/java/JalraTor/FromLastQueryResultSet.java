/*
 * Answers a SELECT from the rows of the connection's last result instead of a fresh source. When
 * the provider option SupportLastResultQuery is on, prepare skips all work, including
 * super.prepare, and executeQuery3 hands the parser to a PassThroughQuery. When the option is off,
 * prepare may rewrite a fromLast statement into a lookup by key and set fromLastApplied. In that
 * case executeQuery3 runs the rewritten query through the base class. Otherwise executeQuery3
 * wraps the cached rows in a CachedResultSet2.
 */
package JalraTor;

import cdata.sql.DbOptions;
import cdata.sql.IResultSet;
import cdata.sql.SqlBuilder;
import cdata.sql.SqlColumn;
import cdata.sql.SqlParser;
import cdata.sql.SqlQueryStatement;

import java.util.ArrayList;
import java.util.List;

class FromLastQueryResultSet extends SqlSelectHandler
{
   /**
    * Set by prepare once the query has been rebuilt as a key lookup; it makes executeQuery3 defer
    * to the base class.
    */
   private boolean fromLastApplied = false;

   @Override
   protected void prepare() throws Exception
   {
      // The base preparation and the rewrite run only while the option is off.
      if (!provider.getBooleanOption(DbOptions.SupportLastResultQuery, false))
      {
         super.prepare();

         getTableCache();
         String tableName = table == null ? null : table.getName();
         CachedColumns columns = null;

         if (tableCache != null && tableName != null)
         {
            // tableCache is searched with a lowercase key, so a table named Orders is looked up as
            // orders.
            String lowerCaseTable = tableName.toLowerCase();

            if (tableCache.containsKey(lowerCaseTable))
            {
               columns = tableCache.get(lowerCaseTable);
            }
         }

         SqlQueryStatement statement = parser.getSelect();

         if (statement != null && statement.getFromLast())
         {
            ResultRow last = null;
            List result = executeFunctionTable();

            if (result != null && result.size() > 0)
            {
               // Only the first cached row is checked against the selected columns.
               last = (ResultRow) result.get(0);

               // With no cached columns for the table, or no selected columns, the else branch
               // throws a table-not-found error.
               if (columns != null && parser.getSelect().getColumns().size() > 0)
               {
                  for (SqlColumn column : parser.getSelect().getColumns())
                  {
                     // One selected column with a null attribute in that row is enough to trigger
                     // the rewrite.
                     if (last.getAttribute(column.getColumnName()) == null)
                     {
                        fromLastApplied = true;
                        break;
                     }
                  }
                  
                  // A selected column is missing from the last cached row, so the query is rebuilt with that row's key values as criteria.
                  if (fromLastApplied)
                  {
                     SqlParser rowParser = buildLastRowQuery(tableName, columns, last);
                     SqlBuilder builder = SqlBuilder.createBuilder();
                     // The rebuilt statement must no longer carry the fromLast flag, so it is
                     // cleared before building.
                     statement.setFromLast(false);
      
                     builder.setStatement(statement);
                     // Only the WHERE criteria of the key lookup are taken; the original statement
                     // keeps its own column list.
                     builder.setCriteria(rowParser.getSelect().getCriteria());
                     this.replaceParser(SqlParser.Parse(builder.build()));
                  }

                  return;
               }
               else
               {
                  throw new ConnectorException("", ErrorFactory4.format("The table '{0}' was not found in the metadata database.", tableName));
               }
            }
         }
      }
   }

   @Override
   protected IResultSet executeQuery3() throws Exception
   {
      if (provider.getBooleanOption(DbOptions.SupportLastResultQuery, false))
      {
         IResultSet result = null;
         PassThroughQuery query = new PassThroughQuery();
         query.setParser(this.parser);
         query.setProvider(provider);
         query.setResultSetType(this.getResultSetType());
         query.prepare();
         result = query.getResult();
         return result;
      }
      else if (fromLastApplied)
      {
         return super.executeQuery3();
      }
      else
      {
         List list;

         // With no last result, the query runs over an empty list.
         if (connection.getLastResult() != null)
         {
            list = executeFunctionTable();
         }
         else
         {
            list = new ArrayList();
         }

         SqlParser resultParser = this.parser;

         // For SELECT *, the parser is first filtered through SqlWildcardResolver, and the
         // filtered one shapes the result set.
         if (this.parser.getSelect() != null && this.parser.getSelect().isAsteriskQuery())
         {
            resultParser = SqlWildcardResolver.applyMetaQueryFilter(this.parser, this);
         }

         CachedResultSet2 result = new CachedResultSet2(provider, resultParser.getStatement(), list);
         result.setSchemaColumns(tableCache);
         return result;
      }
   }

   /**
    * Returns null when the connection has no last result. It returns all cached rows when this
    * query names no table, or names the cached table ignoring case. It returns an empty list when
    * the two tables differ.
    */
   private List<ResultRow> executeFunctionTable() throws Exception
   {
      String tableName = table == null ? null : table.getName();
      OperationResult cache = connection.getLastResult();
      List result = null;

      if (cache != null)
      {
         if (table == null || StringUtils3.isEmpty(tableName))
         {
            result = cache.getRows();
         }
         else if (cache.getTable() != null && tableName.equalsIgnoreCase(cache.getTable().getName()))
         {
            result = cache.getRows();
         }
         else
         {
            result = new ArrayList<ResultRow>();
         }
      }

      return result;
   }

   /**
    * Builds SELECT * FROM [table] WHERE with one equality per key column, joined by AND, and
    * parses it. For example, keys Id (an unquoted type) and Name with row values 7 and O'Neil give
    * [Id] = 7 AND [Name] = 'O''Neil'.
    */
   private static SqlParser buildLastRowQuery(String tableName, CachedColumns columns, ResultRow row) throws ConnectorException
   {
      StringBuilder builder = new StringBuilder();
      builder.append("SELECT * FROM [").append(tableName).append("] WHERE ");
      boolean first = true;

      for (int i = 0; i < columns.size(); i++)
      {
         if (columns.isKey(i))
         {
            if (!first)
               builder.append(" AND ");

            String columnName = columns.getColumnName(i);
            builder.append("[").append(columnName).append("] = ");
            boolean quote = true;

            // The listed type codes are written bare; any other type is written in single quotes,
            // with embedded quotes doubled.
            switch (columns.getDataType(i))
            {
               case -6:
               case -5:
               case 3:
               case 4:
               case 5:
               case 6:
               case 8:
               case 16:
                  quote = false;
               default:
                  break;
            }

            if (!quote)
            {
               builder.append(row.getAttribute(columnName));
            }
            else
            {
               builder.append("'").append(String.valueOf(row.getAttribute(columnName)).replace("'", "''")).append("'");
            }

            first = false;
         }
      }

      return SqlParser.Parse(builder.toString());
   }
}
