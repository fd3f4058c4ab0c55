/*
 * Resolves and qualifies column references in parsed SQL statements, and merges the failures of
 * one run into a single connector error. normalize runs a QueryNormalizer over the statement with
 * a fresh error list and a per-call metadata cache, then stores the merged error for getError. The
 * static helpers rewrite column trees: normalizeColumn and normalizeCondition call each other
 * through formula parameters, conditions and criteria operands, and rebuild nodes around the
 * resolved children. qualifyFormulaColumns gives an alias to each unaliased formula column whose
 * name is unique. buildError and isAmbiguityError decide whether the merged error is reported as
 * fatal or common.
 */
package JalraTor;

import cdata.sql.IDataConnection;
import cdata.sql.NormalizationOption;
import cdata.sql.SqlAnalyticFormulaColumn;
import cdata.sql.SqlCollection;
import cdata.sql.SqlColumn;
import cdata.sql.SqlCondition;
import cdata.sql.SqlConditionExists;
import cdata.sql.SqlConditionInSelect;
import cdata.sql.SqlConditionNode;
import cdata.sql.SqlConditionNot;
import cdata.sql.SqlConstantColumn;
import cdata.sql.SqlCriteria;
import cdata.sql.SqlExpression;
import cdata.sql.SqlFormulaColumn;
import cdata.sql.SqlGeneralColumn;
import cdata.sql.SqlOperationColumn;
import cdata.sql.SqlOperationExpression;
import cdata.sql.SqlStatement;
import cdata.sql.SqlSubQueryColumn;
import cdata.sql.SqlWildcardColumn;

import java.util.ArrayList;
import java.util.List;

/**
 * An instance keeps only the error of its most recent normalize call, so each call should be
 * paired with its own getError read before the next call.
 */
public final class ColumnNormalizer {
	
  /**
   * constant for UDF schema
   */
  private static final String UDF_SCHEMA = "UDF";
  
  public static boolean ignoreCase = false;
  
  /**
   * string constant for common normalization error
   */
  private static final String COMMON_NORMALIZATION_ERROR = "Common error on normalization"; 
  
  /**
   * string constant for fatal normalization error
   */
  public static final String FATAL_NORMALIZATION_ERROR = "Fatal error on normalization"; 
  
  /**
   * string constant for column ambiguous error
   */
  public static final String COLUMN_AMBIGUOUS_ERROR = "Column Ambiguous Exception"; 
  
  /**
   * string constant for table ambiguous error
   */
  public static final String TABLE_AMBIGUOUS_ERROR = "Table Ambiguous Exception"; 
  
  /**
   * string constant for normalize no support error
   */
  public static final String NORMALIZATION_NO_SUPPORT_ERROR = "Normalization No Support Exception"; 
  
  /*
   * normalizationError
   */
  private ConnectorException normalizationError;
  
  /**
   * Returns the statement object it was given, not a copy. Failures are not thrown;
   * QueryNormalizer adds them to the error list, and they are reported afterwards through
   * getError.
   */
  public SqlStatement normalize(NormalizationOption option, SqlStatement stmt, IDataConnection connection) {

    ArrayList errors = new ArrayList();
    
    // With no connection, QueryNormalizer receives null metadata.
    CachingMetadata metaData = (connection != null) ? new CachingMetadata(connection) : null;
    
    QueryNormalizer normalizer = new QueryNormalizer(option, metaData, errors);
    normalizer.normalize(stmt);

    // The cache belongs to this call only, so it is cleared before returning and none of its
    // metadata outlives the call.
    if (metaData != null) {
      metaData.clearCaches();
    }

    SqlStatement result = stmt;

    // An earlier error is cleared when this call succeeds, so getError() reports only this call's
    // error.
    if (errors.size() > 0) {
      normalizationError = buildError(errors);
    }
    else {
      normalizationError = null;
    }
    
    return result;
  }
  
  /**
   * Returns null before the first normalize call and after any call that collected no errors.
   */
  public Exception getError() {
    return normalizationError;
  }
  
  /**
   * Modifies the collection in place. Each formula column without an alias gets an alias, but only
   * if no other formula column in the collection has the same column name. Example: two unaliased
   * columns both named SUM count 2 each, so neither changes. A single unaliased MAX counts 1 and
   * is replaced by a copy aliased MAX.
   */
  public static void qualifyFormulaColumns(SqlCollection<SqlColumn> columns) throws Exception {
    // The first pass collects every formula column, aliased ones included. An aliased formula with
    // the same name therefore still blocks the rename.
    ArrayList allFormulas = new ArrayList();
    for (int i = 0; i < columns.size(); i++) {
      SqlColumn col = columns.get(i);
      if (col instanceof SqlFormulaColumn) {
        allFormulas.add((SqlFormulaColumn) col);
      }
    }

    for (int i = 0; i < columns.size(); i++) {
      SqlColumn col = columns.get(i);
      if (col instanceof SqlFormulaColumn) {
        SqlFormulaColumn fcol = (SqlFormulaColumn) col;

        // Only columns without an alias are handled
        if (fcol.hasAlias()) {
          continue;
        }
        
        // Count the formula columns that share this column's name.
        int sameFormulas = 0;
        // The count includes fcol itself, so a result of exactly 1 means its name is unique.
        for (int j = 0; j < allFormulas.size(); j++) {
          SqlFormulaColumn cfcol = (SqlFormulaColumn) allFormulas.get(j);

          boolean same = StringUtils3.textEquals(cfcol.getColumnName(), fcol.getColumnName());
          if (same) {
            sameFormulas++;
          }
        }

        if (1 == sameFormulas) {
          // For a function in the UDF schema, the column's own getAlias() value is kept. For any
          // other function, the column name becomes the alias.
          String alias = ((fcol.getSchema() != null) &&
                          StringUtils3.textEquals(UDF_SCHEMA, fcol.getSchema())) ?
                         fcol.getAlias() : fcol.getColumnName();
          SqlFormulaColumn replacedCol = null;
          if (fcol instanceof SqlAnalyticFormulaColumn) {
            // Analytic columns are copied with the boolean argument true, and they keep their over
            // clause and null policy. Plain formula columns use the four-argument constructor.
            replacedCol = new SqlAnalyticFormulaColumn(
                fcol.getColumnName(),
                alias,
                fcol.getParameters(),
                true, fcol.getOverClause(), ((SqlAnalyticFormulaColumn) fcol).getNullPolicy());
          }
          else {
            replacedCol = new SqlFormulaColumn(
                fcol.getColumnName(),
                alias,
                fcol.getParameters(),
                fcol.getOverClause());
          }
          // Replacing at the same index keeps the size and order, so both loop indexes stay valid.
          columns.set(i, replacedCol);
        }
      }
    }
  }
  
  /**
   * Returns an equivalent column with its references resolved against dataSource, or col itself
   * when nothing applies. Formula parameters and operation operands are normalized recursively.
   * Condition parameters are handed to normalizeCondition. Wildcard, constant, subquery and any
   * unlisted column types come back unchanged.
   */
  public static SqlColumn normalizeColumn(SqlColumn col, SqlCollection<SqlColumn> dataSource) throws Exception {
    SqlColumn result = col;

    if (col instanceof SqlFormulaColumn) {
      SqlFormulaColumn fcol = (SqlFormulaColumn) col;
      SqlCollection<SqlExpression> newParameters = new SqlCollection<SqlExpression>();
      boolean replace = false;

      for (SqlExpression expr : fcol.getParameters()) {
        if (expr instanceof SqlColumn) {
        	
          SqlColumn c = normalizeColumn((SqlColumn) expr, dataSource);
          newParameters.add(c);
          
          // This is an identity check. The operation branch and the SqlCondition and SqlCriteria
          // branches always return new objects, so any such parameter forces a rebuild.
          if (c != expr) {
            replace = true;
          }
        }
        else if (expr instanceof SqlConditionNode) {
          SqlConditionNode cnode = normalizeCondition((SqlConditionNode) expr, dataSource);
          newParameters.add(cnode);
          if (cnode != expr) {
            replace = true;
          }
        }
        else {
          newParameters.add(expr);
        }
      }

      // A rebuild keeps the name, alias and over clause and swaps in the new parameters. Otherwise
      // the original object is returned.
      if (replace) {
    	  if (fcol instanceof SqlAnalyticFormulaColumn) {
          SqlAnalyticFormulaColumn afcol = (SqlAnalyticFormulaColumn) fcol;
          result = new SqlAnalyticFormulaColumn(
              fcol.getColumnName(),
              fcol.getAlias(),
              newParameters,
              true, fcol.getOverClause(), afcol.getNullPolicy());
        }
        else {
          result = new SqlFormulaColumn(
              fcol.getColumnName(),
              fcol.getAlias(),
              newParameters,
              fcol.getOverClause());
        }
      }
      else {
        result = fcol;
      }
    }
    else if (col instanceof SqlOperationColumn) {
      SqlOperationColumn opCol = (SqlOperationColumn) col;
      // The expression is assumed to be a SqlOperationExpression. Operands that are not columns
      // are passed through as they are.
      SqlOperationExpression opExpr = (SqlOperationExpression) opCol.getExpr();
      SqlExpression left = opExpr.getLeft();
      SqlExpression right = opExpr.getRight();
      
      if (left instanceof SqlColumn) {
        left = normalizeColumn((SqlColumn) left, dataSource);
      }
      
      if (right instanceof SqlColumn) {
        right = normalizeColumn((SqlColumn) right, dataSource);
      }
      
      // A new operation column is built every time, carrying over the alias and the hasAlias flag.
      SqlOperationExpression newOpExpr = 
        new SqlOperationExpression(opExpr.getOperator(), left, right);
      result = new SqlOperationColumn(
          opCol.getAlias(), newOpExpr, opCol.hasAlias());
    }
    else if (col instanceof SqlWildcardColumn) {
      // Wildcard columns are left unchanged.
    }
    else if (col instanceof SqlGeneralColumn) {
      // Resolve an alias to an actual column.
      SqlGeneralColumn gcol = (SqlGeneralColumn) col;
      // An unaliased reference is matched against the data source. The first column that
      // ColumnJoinMatcher accepts wins, so the order of dataSource decides between duplicates.
      // With no match, col is returned unchanged.
      if (!gcol.hasAlias()) {
        ColumnJoinMatcher joinMatch = new ColumnJoinMatcher();
        SqlColumn matchingColumn = null;

        for (SqlColumn c : dataSource) {
          if (joinMatch.matches(gcol, c)) {
            matchingColumn = c;
            break;
          }
        }
        
        if (matchingColumn instanceof SqlGeneralColumn) {
          // A table written on the reference takes priority over the match's table. Example: t1.a
          // matched to source column t2.a gives t1.a, while a bare a gives t2.a.
          if (gcol.getTable() != null) {
            result = new SqlGeneralColumn(gcol.getTable(), matchingColumn.getColumnName());
          }
          else {
            result = new SqlGeneralColumn(matchingColumn.getTable(), matchingColumn.getColumnName());
          }
        }
        
        else if (matchingColumn instanceof SqlFormulaColumn && matchingColumn.hasAlias()) {
          if (matchingColumn instanceof SqlAnalyticFormulaColumn) {
            result = new SqlAnalyticFormulaColumn(
                matchingColumn.getColumnName(),
                matchingColumn.getAlias(),
                ((SqlAnalyticFormulaColumn) matchingColumn).getParameters(),
              false, ((SqlAnalyticFormulaColumn) matchingColumn).getOverClause(), ((SqlAnalyticFormulaColumn) matchingColumn).getNullPolicy());
          }
          else {
            result = new SqlFormulaColumn(
                matchingColumn.getColumnName(),
                matchingColumn.getAlias(),
                ((SqlFormulaColumn) matchingColumn).getParameters(),
                false,
                ((SqlFormulaColumn) matchingColumn).getOverClause());
          }
        }
        
        else if (matchingColumn != null) {
          result = matchingColumn;
        }
      } 
      else {
        // An aliased reference is rebuilt from its table and column name only, so the alias is not
        // passed on.
        result = new SqlGeneralColumn(gcol.getTable(), gcol.getColumnName());
      }
    }
    else if (col instanceof SqlConstantColumn || col instanceof SqlSubQueryColumn) {
      // These types of columns do not need to be normalized.
    }

    return result;
  }
  
  /**
   * Rebuilds a condition tree by recursing through nested conditions and NOT. Only criteria
   * operands that are columns go through normalizeColumn. EXISTS and IN-select nodes, and any
   * unlisted node types, are returned as they are, without descending into their subqueries.
   */
  private static SqlConditionNode normalizeCondition(SqlConditionNode node, SqlCollection<SqlColumn> dataSource) throws Exception {

    SqlConditionNode result = node;
    if (node instanceof SqlCondition) {

      SqlCondition cond = (SqlCondition) node;
      SqlExpression left = cond.getLeft();
      SqlExpression right = cond.getRight();

      if (left instanceof SqlConditionNode) {
        left = normalizeCondition((SqlConditionNode) left, dataSource);
      }

      if (right instanceof SqlConditionNode) {
        right = normalizeCondition((SqlConditionNode) right, dataSource);
      }

      // A new SqlCondition is always built with the same logic operator, even when neither side
      // changed. Operands that are not condition nodes are kept as they are.
      result = new SqlCondition(left, cond.getLogicOp(), right);
    } 
    else if (node instanceof SqlConditionExists) {
      SqlConditionExists cond = (SqlConditionExists) node;
    }
    else if (node instanceof SqlConditionNot) {
      SqlConditionNot cond = (SqlConditionNot) node;
      SqlExpression condExpr = cond.getCondition();
      
      // A NOT whose inner expression is not a condition node is returned unchanged.
      if (condExpr instanceof SqlConditionNode) {
        SqlConditionNode condNode = (SqlConditionNode) condExpr;
        condNode = normalizeCondition(condNode, dataSource);
        result = new SqlConditionNot(condNode);
      }
    }
    else if (node instanceof SqlConditionInSelect) {
      SqlConditionInSelect cond = (SqlConditionInSelect) node;
    }
    else if (node instanceof SqlCriteria) {
      // The columns of a criteria may need to be fully qualified.
      SqlCriteria cond = (SqlCriteria) node;
      SqlExpression left = cond.getLeft();
      SqlExpression right = cond.getRight();

      if (left instanceof SqlColumn) {
        left = normalizeColumn((SqlColumn) left, dataSource);
      }

      if (right instanceof SqlColumn) {
        right = normalizeColumn((SqlColumn) right, dataSource);
      }

      // The operator and custom operator are copied over. Operands that are not columns, such as
      // literals, stay as they are.
      result = new SqlCriteria(left, cond.getOperator(), cond.getCustomOp(), right);

    }

    return result;
 
  }

  /**
   * Expects a non-empty list, which normalize guarantees. Messages are joined with
   * StringUtils3.SEPARATOR in list order. Example: errors A and B give "A", separator, "B", and if
   * either one counts as an ambiguity error the fatal code is used.
   */
  private static ConnectorException buildError(List<Exception> errors) {
    boolean fatal = false;

    StringBuilder buffer = new StringBuilder();
    for (Exception exception : errors) {
      if (buffer.length() > 0) {
        buffer.append(StringUtils3.SEPARATOR);
      }
      
      buffer.append(StringUtils3.messageOf(exception));
      // Each exception and its direct cause are checked, one level deep. A null cause yields
      // false.
      if (isAmbiguityError(exception)) {
        fatal = true;
      }
      else if (isAmbiguityError(exception.getCause())) {
        fatal = true;
      }
    }
    
    if (fatal) {
      return ErrorFactory4.create(FATAL_NORMALIZATION_ERROR, buffer.toString(), new Object[0]);
    }
    
    return ErrorFactory4.create(COMMON_NORMALIZATION_ERROR, buffer.toString(), new Object[0]);
  }

  /**
   * Returns false for null and for any non-ConnectorException. A ConnectorException counts when
   * its code matches either ambiguity constant, or when its code does not match
   * NORMALIZATION_NO_SUPPORT_ERROR.
   */
  public static boolean isAmbiguityError(Throwable cause) {
    if (cause instanceof ConnectorException && StringUtils3.textEquals(COLUMN_AMBIGUOUS_ERROR,
        ((ConnectorException) cause).getCode())) {
      return true;
    }
    
    if (cause instanceof ConnectorException && StringUtils3.textEquals(TABLE_AMBIGUOUS_ERROR,
        ((ConnectorException) cause).getCode())) {
      return true;
    }
    
    if (cause instanceof ConnectorException && !StringUtils3.textEquals(NORMALIZATION_NO_SUPPORT_ERROR,
        ((ConnectorException) cause).getCode())) {
      return true;
    }
    
    return false;
  }

}
