/*
 * Batch-safety and null-handling helpers for write statements. checkBatchUpdate allows an UPDATE
 * or DELETE only when configuration bypasses the check, the query evaluator reports complete
 * support, or the WHERE tree is an AND-only tree of key-equals-value tests, which
 * checkPrimaryKeyFilter verifies recursively. getNullHandlingFlags turns the configured insert or
 * update mode names into a bit set, and applyNullHandling uses those bits to replace, keep or drop
 * a null or empty value.
 */
package JalraTor;

import cdata.sql.ComparisonType;
import cdata.sql.DbOptions;
import cdata.sql.IQueryEvaluationResult;
import cdata.sql.ResultInfo;
import cdata.sql.SQLQuery;
import cdata.sql.SqlCondition;
import cdata.sql.SqlConditionNode;
import cdata.sql.SqlCriteria;
import cdata.sql.SqlGeneralColumn;
import cdata.sql.SqlLogicalOperator;
import cdata.sql.SqlParser;
import cdata.sql.SqlStatement;
import cdata.sql.SqlTable;
import cdata.sql.SqlValueExpression;
import cdata.sql.StatementType;

class ValueHelper
{
  public static final int ACTION_INSERT = 1;
  public static final int ACTION_UPDATE = 2;
  public static final int ACTION_DELETE = 3;
  public static final int ACTION_SELECT = 4;

  public static void checkBatchUpdate(SqlParser parser, ConnectionContext config) throws Exception
  {
    boolean bypassAllChecks = config.isKeyCheckDisabled();
    // AllowNonKeyColumnInWhereClause defaults to the AllowUpdatesWithoutKey setting, which
    // defaults to false.
    boolean bypassKeyCheck = config.getBooleanOption("AllowNonKeyColumnInWhereClause", config.getBooleanOption(DbOptions.AllowUpdatesWithoutKey, false));
    if (bypassAllChecks || bypassKeyCheck)
    {
      return;
    }
    boolean allowAdvancedBatch = config.getBooleanOption(DbOptions.AllowAdvancedBatch, false);
    if (allowAdvancedBatch)
    {
      // With advanced batching, the evaluator is asked whether it can run the statement as given;
      // only a Complete result skips the key check, and any other result falls through to it.
      IQueryEvaluationResult result = config.getQueryEvaluation().canExecuteCUD(new SQLQuery(parser, 1));
      if (result != null && result.getResultInfo() == ResultInfo.Complete)
      {
        return;
      }
    }

    if (parser != null && parser.getStatement() != null)
    {
      boolean needsCheck = false;
      // Only UPDATE and DELETE are checked; other statement types pass without any filter check.
      if (StatementType.UPDATE == parser.getStatementType())
      {
        needsCheck = true;
      }
      if (StatementType.DELETE == parser.getStatementType())
      {
        needsCheck = true;
      }
      if (needsCheck)
      {
        SqlStatement statement = parser.getStatement();
        SqlTable sqlTable = statement.getTable();
        CachedColumns columns = config.getCachedColumns(sqlTable.getCatalog(), sqlTable.getSchema(), sqlTable.getName(), true);
        // If the statement has no WHERE clause the criteria are presumably null, and
        // checkPrimaryKeyFilter then reaches its last branch and throws, so an unfiltered UPDATE
        // or DELETE is rejected.
        SqlConditionNode node = statement.getCriteria();
        checkPrimaryKeyFilter(node, columns);
      }
    }
  }

  /**
   * Only ACTION_INSERT and ACTION_UPDATE load mode names; for delete, select or any other action
   * both stay null and the result is 0.
   */
  public static int getNullHandlingFlags(ConnectionContext config, int action)
  {
    int handlingFlags = 0;
    String emptyHandling = null;
    String nullHandling = null;

    // Get string properties
    if (ACTION_INSERT == action)
    {
      emptyHandling = config.nullValueMode.getInsertModeName();
      nullHandling = config.emptyValueMode.getInsertModeName();
    }
    else if (ACTION_UPDATE == action)
    {
      emptyHandling = config.nullValueMode.getUpdateModeName();
      nullHandling = config.emptyValueMode.getUpdateModeName();
    }

    // Bits 1 and 4 come from emptyHandling and bits 2 and 8 from nullHandling; for example,
    // "INSERTASEMPTY" and "IGNOREININSERT" give 1 | 8 = 9.
    if (!StringUtils3.isNullOrEmpty(emptyHandling))
    {
      if (emptyHandling.equals("IGNOREININSERT"))
      {
        handlingFlags |= 4;
      }
      else if (emptyHandling.equals("INSERTASEMPTY"))
      {
        handlingFlags |= 1;
      }
    }

    if (!StringUtils3.isNullOrEmpty(nullHandling))
    {
      if (nullHandling.equals("IGNOREININSERT"))
      {
        handlingFlags |= 8;
      }
      else if (nullHandling.equals("INSERTASNULL"))
      {
        handlingFlags |= 2;
      }
    }

    // The update names are tested whatever the action, but since the strings came from the
    // action's own getters, usually only one set of names matches.
    if (!StringUtils3.isNullOrEmpty(emptyHandling))
    {
      if (emptyHandling.equals("IGNOREINUPDATE"))
      {
        handlingFlags |= 4;
      }
      else if (emptyHandling.equals("UPDATETOEMPTY"))
      {
        handlingFlags |= 1;
      }
    }

    if (!StringUtils3.isNullOrEmpty(nullHandling))
    {
      if (nullHandling.equals("IGNOREINUPDATE"))
      {
        handlingFlags |= 8;
      }
      else if (nullHandling.equals("UPDATETONULL"))
      {
        handlingFlags |= 2;
      }
    }

    return handlingFlags;
  }

  /**
   * Worked case with flags 9: a null value becomes "" (bit 4 is clear, bit 1 is set), and ""
   * becomes null (bit 8 is set); with flags 0 a null becomes NULL_MARKER and "" is kept.
   */
  public static Object applyNullHandling(Object value, int handlingFlags)
  {
    if (value == null)
    {
      // Bit 4 returns null at once, before the marker or empty-string replacement can be applied.
      if ((handlingFlags & 4) > 0)
      {
        return null;
      }
      value = Constants2.NULL_MARKER;
      if ((handlingFlags & 1) > 0)
      {
        value = "";
      }
    }
    else if ("".equals(value))
    {
      if ((handlingFlags & 8) > 0)
      {
        return null;
      }
      else if ((handlingFlags & 2) > 0)
      {
        // Bit 2 turns "" into null, the same result as bit 8, which returns null straight away.
        value = null;
      }
    }
    return value;
  }

  /**
   * Each comparison must be an EQUAL test between a key column and a value expression, in either
   * order, and comparisons may only be combined with AND; the first node that breaks these rules
   * throws.
   */
  private static void checkPrimaryKeyFilter(SqlConditionNode node, CachedColumns cacheColumns) throws Exception
  {
    if (node instanceof SqlCriteria)
    {
      boolean isKey = false;
      boolean isEquals = false;
      boolean hasBindValue = false;
      String columnName = "";
      SqlCriteria criteria = (SqlCriteria)node;
      if (criteria.getOperator() == ComparisonType.EQUAL)
      {
        isEquals = true;
      }

      if (criteria.getLeft() instanceof SqlGeneralColumn)
      {
        columnName = ((SqlGeneralColumn)criteria.getLeft()).getColumnName();
        if (criteria.getRight() instanceof SqlValueExpression)
        {
          hasBindValue = true;
        }
      }
      else if (criteria.getRight() instanceof SqlGeneralColumn)
      {
        columnName = ((SqlGeneralColumn)criteria.getRight()).getColumnName();
        if (criteria.getLeft() instanceof SqlValueExpression)
        {
          hasBindValue = true;
        }
      }
      // With no cached columns, or a column missing from the cache, isKey stays false and the
      // comparison is rejected.
      if (cacheColumns != null)
      {
        if (cacheColumns.hasColumn(columnName))
        {
          isKey = cacheColumns.isKey(columnName);
          if (!isKey)
          {
            // A column not marked as a key can still count as one through the IS_KEY_ATTRIBUTE
            // extra info, read as a boolean that defaults to false.
            isKey = StringUtils3.parseBoolean(cacheColumns.getExtraInfo(columnName, UpdateExecutor.IS_KEY_ATTRIBUTE), false);
          }
        }
      }
      if (!isKey || !isEquals || !hasBindValue)
      {
        // The message names the offending column; for example, "Id = 5 AND Name = 'x'" fails on
        // Name when Name is not a key.
        throw ErrorFactory4.createException("", ErrorFactory4.formatMessage("Unable to execute the batch query. The filter must only compare primary keys with an '='. The column [{0}] is either not a primary key or not compared with an '='.", new Object[]{columnName}), new Object[0]);
      }
    }
    else if (node instanceof SqlCondition)
    {
      SqlCondition condition = (SqlCondition)node;
      // An OR or other operator anywhere in the tree is rejected, with an empty column name in the
      // message.
      if (condition.getLogicOp() != SqlLogicalOperator.And)
      {
        throw ErrorFactory4.createException("", ErrorFactory4.formatMessage("Unable to execute the batch query. The filter must only compare primary keys with an '='. The column [{0}] is either not a primary key or not compared with an '='.", new Object[]{""}), new Object[0]);
      }
      if (condition.getLeft() instanceof SqlConditionNode)
      {
        SqlConditionNode subNode = (SqlConditionNode)condition.getLeft();
        checkPrimaryKeyFilter(subNode, cacheColumns);
      }
      if (condition.getRight() instanceof SqlConditionNode)
      {
        SqlConditionNode subNode = (SqlConditionNode)condition.getRight();
        checkPrimaryKeyFilter(subNode, cacheColumns);
      }
    }
    else
    {
      // Any other node type, including a null node, is rejected.
      throw ErrorFactory4.createException("", ErrorFactory4.formatMessage("Unable to execute the batch query. The filter must only compare primary keys with an '='. The column [{0}] is either not a primary key or not compared with an '='.", new Object[]{""}), new Object[0]);
    }
  }
}
