/*
 * Rewrites parsed SQL while the base SqlModifier walks it. Formula columns flagged as scalar
 * functions and written as "fn NAME" lose the "fn " prefix, with UCASE, LCASE, TIMESTAMPADD and
 * TIMESTAMPDIFF renamed and SQL_TSI_* interval keywords mapped to plain part names. Each
 * comparison criterion may first have a TIMESTAMP cast unwrapped against 1899-12-30 values, then
 * has <, > and = comparisons against date-literal formulas rebuilt from the literal handler's two
 * expressions. Both hooks read the connection given to setOptions and pass their result on to the
 * base class.
 */
package JalraTor;

import cdata.sql.ComparisonType;
import cdata.sql.DbOptions;
import cdata.sql.SqlCollection;
import cdata.sql.SqlColumn;
import cdata.sql.SqlCondition;
import cdata.sql.SqlConditionNode;
import cdata.sql.SqlCriteria;
import cdata.sql.SqlExpression;
import cdata.sql.SqlExpressionList;
import cdata.sql.SqlFormulaColumn;
import cdata.sql.SqlLiteralExpression;
import cdata.sql.SqlLogicalOperator;
import cdata.sql.SqlModifier;
import cdata.sql.SqlValueExpression;
import cdata.sql.SqlValueType;

import java.sql.Types;

/**
 * OdbcSqlModifier rewrites ODBC scalar functions and date literal criteria
 * in SQL queries.
 */
public class OdbcSqlModifier extends SqlModifier {

  public static final String PREFIX = "L_";
  /**
   * Supplies the option and property switches; setOptions must be called before modifyColumn runs,
   * as that method reads it without a null check, while modifyCondition skips the cast fix when it
   * is null.
   */
  protected ExtendedDataConnection options;

  /**
   * Sets the connection whose options control the rewriting.
   * @param options The connection options
   */
  public void setOptions(ExtendedDataConnection options) {
    this.options = options;
  }

  /**
   * Rewrites scalar functions
   */
  @Override
  protected SqlColumn modifyColumn(SqlColumn col) throws Exception {
    // Only formula columns flagged as scalar functions are touched, and only while
    // AllowScalarFunctions is true, which is also its default when unset.
    if (options.getBooleanOption(DbOptions.AllowScalarFunctions, true) &&
        col instanceof SqlFormulaColumn &&
        ((SqlFormulaColumn)col).isScalarFunction()) {
      String formula = col.getColumnName();
      String funcName = "";
      SqlCollection parameters = ((SqlFormulaColumn)col).getParameters();
      // Without the "fn " prefix funcName stays empty and the column passes through unchanged;
      // with it, "fn UCASE" becomes UPPER and an unlisted name such as "fn CONCAT" stays CONCAT
      // but is still rebuilt without the prefix.
      if (formula.startsWith("fn ")) {
        funcName = formula.substring("fn ".length(), formula.length());
        if (StringUtils3.equalsIgnoreCase("UCASE", funcName)) {
          funcName = "UPPER";
        } else if (StringUtils3.equalsIgnoreCase("LCASE", funcName)) {
          funcName = "LOWER";
        } else if (StringUtils3.equalsIgnoreCase("TIMESTAMPADD", funcName)) {
          funcName = "DATEADD";
          // The interval keyword is rewritten inside the same parameter collection the rebuilt
          // column receives below.
          mapDatePart(parameters);
        } else if (StringUtils3.equalsIgnoreCase("TIMESTAMPDIFF", funcName)) {
          funcName = "DATEDIFF";
          mapDatePart(parameters);
        }
      }
      if (!StringUtils3.isNullOrEmpty(funcName)) {
        col = new SqlFormulaColumn(funcName, col.getAlias(), parameters, ((SqlFormulaColumn)col).getOverClause());
      }
    }
    return super.modifyColumn(col);
  }

  /**
   * Expands literal conditions depending on the expression types
   */
  @Override
  protected SqlConditionNode modifyCondition(SqlConditionNode cond) throws Exception {
    if (cond instanceof SqlCriteria) {
      // The cast fix runs first and only when the connection's boolean property is set, and its
      // result is what rewriteCriteria sees; nodes that are not criteria skip both steps.
      if ((this.options != null) && (this.options.getBooleanProperty("EnablePowerBICriteriaModifier", false))){
        cond = fixDateCast((SqlCriteria)cond);
      }
      cond = rewriteCriteria((SqlCriteria)cond);
    }
    return super.modifyCondition(cond);
  }

  /**
   * Rewrites comparisons against date literals into range criteria.
   */
  protected SqlConditionNode rewriteCriteria(SqlCriteria cond) throws Exception {
    // A date literal is a formula for which DateLiteralResolver finds a handler; each side is
    // checked on its own and its flag records which handler expression replaced it. Operators
    // other than <, > and = fall through and the criterion is returned as is.
    ComparisonType comparisonType = cond.getOperator();
    SqlExpression leftExp     = cond.getLeft();
    SqlExpression rightExp    = cond.getRight();
    SqlValueExpression newLeft     = null;
    SqlValueExpression newRight    = null;
    boolean           isBaseLeft   = false;
    boolean           isOuterLeft  = false;
    boolean           isBaseRight  = false;
    boolean           isOuterRight = false;
    SqlConditionNode  rewritten    = null;

    // For <, a literal on the left is replaced by its default expression and the operator widened
    // to <=, while a literal on the right is replaced by its value expression with < kept; with
    // both, the result is default <= value.
    if (comparisonType == ComparisonType.SMALLER) {
      if (leftExp instanceof SqlFormulaColumn) {
        ValueSourceBase handler = DateLiteralResolver.findLiteralHandler((SqlFormulaColumn)leftExp, this.options);
        if (handler != null) {
          newLeft = handler.getDefaultExpression();
          isBaseLeft = true;
        }
      }
      if (rightExp instanceof SqlFormulaColumn) {
        ValueSourceBase handler = DateLiteralResolver.findLiteralHandler((SqlFormulaColumn)rightExp, this.options);
        if (handler != null) {
          newRight = handler.getValueExpression();
          isOuterRight = true;
        }
      }
      if (isBaseLeft && !isOuterRight) {
        rewritten = new SqlCriteria(newLeft, ComparisonType.SMALLER_EQUAL, cond.getCustomOp(), rightExp, cond.getEscape());
      } else if (!isBaseLeft && isOuterRight) {
        rewritten = new SqlCriteria(leftExp, comparisonType, cond.getCustomOp(), newRight, cond.getEscape());
      } else if (isBaseLeft && isOuterRight) {
        rewritten = new SqlCriteria(newLeft, ComparisonType.SMALLER_EQUAL, cond.getCustomOp(), newRight, cond.getEscape());
      }
    } else if (comparisonType == ComparisonType.BIGGER) {
      if (leftExp instanceof SqlFormulaColumn) {
        ValueSourceBase handler = DateLiteralResolver.findLiteralHandler((SqlFormulaColumn)leftExp, this.options);
        if (handler != null) {
          newLeft = handler.getValueExpression();
          isOuterLeft = true;
        }
      }
      if (rightExp instanceof SqlFormulaColumn) {
        ValueSourceBase handler = DateLiteralResolver.findLiteralHandler((SqlFormulaColumn)rightExp, this.options);
        if (handler != null) {
          newRight = handler.getDefaultExpression();
          isBaseRight = true;
        }
      }
      if (isOuterLeft && !isBaseRight) {
        rewritten = new SqlCriteria(newLeft, comparisonType, cond.getCustomOp(), rightExp, cond.getEscape());
      } else if (!isOuterLeft && isBaseRight) {
        rewritten = new SqlCriteria(leftExp, ComparisonType.BIGGER_EQUAL, cond.getCustomOp(), newRight, cond.getEscape());
      } else if (isOuterLeft && isBaseRight) {
        rewritten = new SqlCriteria(newLeft, ComparisonType.BIGGER_EQUAL, cond.getCustomOp(), newRight, cond.getEscape());
      }
    } else if (comparisonType == ComparisonType.EQUAL) {
      // An equality against a date literal becomes a ">= AND <" range
      if (leftExp instanceof SqlFormulaColumn) {
        ValueSourceBase handler = DateLiteralResolver.findLiteralHandler((SqlFormulaColumn)leftExp, this.options);
        if (handler != null) {
          newLeft = handler.getValueExpression();
          newRight = handler.getDefaultExpression();
          isOuterLeft = true;
        }
      }
      if (rightExp instanceof SqlFormulaColumn) {
        ValueSourceBase handler = DateLiteralResolver.findLiteralHandler((SqlFormulaColumn)rightExp, this.options);
        if (handler != null) {
          newLeft = handler.getValueExpression();
          newRight = handler.getDefaultExpression();
          isOuterRight = true;
        }
      }
      // With the literal on the left, "L = col" becomes "col >= value AND col < default", both
      // criteria keeping the custom operator and escape; a literal on the right gives the same
      // shape around the left expression.
      if (isOuterLeft && !isOuterRight) {
        SqlCriteria gte = new SqlCriteria(rightExp, ComparisonType.BIGGER_EQUAL, cond.getCustomOp(), newLeft, cond.getEscape());
        SqlCriteria lt = new SqlCriteria(rightExp, ComparisonType.SMALLER, cond.getCustomOp(), newRight, cond.getEscape());
        rewritten = new SqlCondition(gte, SqlLogicalOperator.And, lt);
      } else if (!isOuterLeft && isOuterRight) {
        SqlCriteria gte = new SqlCriteria(leftExp, ComparisonType.BIGGER_EQUAL, cond.getCustomOp(), newLeft, cond.getEscape());
        SqlCriteria lt = new SqlCriteria(leftExp, ComparisonType.SMALLER, cond.getCustomOp(), newRight, cond.getEscape());
        rewritten = new SqlCondition(gte, SqlLogicalOperator.And, lt);
      } else if (isOuterLeft && isOuterRight) {
        // Literals on both sides are rejected rather than rewritten.
        throw new Exception(ErrorFactory4.localize("Equals is not supported in date literals."));
      }
    }

    // Null means no branch matched, so the original criterion object is returned.
    if (rewritten != null) {
      return rewritten;
    }
    return cond;
  }

  /**
   * Builds a new instance of the same runtime class through its no-argument constructor; options
   * is not carried over, so the copy needs setOptions before use. Null input yields null.
   */
  public static OdbcSqlModifier copyOf(OdbcSqlModifier source) throws Exception {
    if (source == null) {
      return null;
    }
    return (OdbcSqlModifier)source.getClass().newInstance();
  }

  /**
   * Targets a criterion whose left side is a CAST with at least two parameters and a first cast
   * argument of java.sql.Types.TIMESTAMP, compared with a value or list whose strings start with
   * "1899-12-30 ". The cast is dropped from the left and each value becomes CAST(time part,
   * 'TIME'), keeping the operator; any other shape is returned unchanged.
   */
  private static SqlCriteria fixDateCast(SqlCriteria cond) throws Exception {
    SqlExpression leftExp = cond.getLeft();
    SqlExpression rightExp = cond.getRight();
    if ((leftExp instanceof SqlFormulaColumn) && (StringUtils3.equalsIgnoreCase("CAST", ((SqlFormulaColumn)leftExp).getColumnName())) &&
        ((rightExp instanceof SqlValueExpression) || (rightExp instanceof SqlExpressionList))) {
      SqlFormulaColumn castedBase = (SqlFormulaColumn) leftExp;
      if (castedBase.getParameters().size() >= 2) {
        int castType = CastFunction.getCastArguments(castedBase)[0];
        if (castType == Types.TIMESTAMP) {
          SqlExpression castedValue = castedBase.getParameters().get(0);
          SqlExpression convertedValue;
          if ((rightExp instanceof SqlValueExpression) &&
              (((SqlValueExpression) rightExp).getParameterValueAsString().startsWith("1899-12-30 "))) {
            SqlCollection params = new SqlCollection();
            // substring(11) drops the 11-character date prefix, so "1899-12-30 14:05:00" yields
            // "14:05:00", passed with "TIME" as the two CAST parameters.
            params.add(new SqlValueExpression(SqlValueType.STRING, ((SqlValueExpression) rightExp).getParameterValueAsString().substring(11)));
            params.add(new SqlValueExpression(SqlValueType.STRING, "TIME"));
            convertedValue = new SqlFormulaColumn("CAST", params);
          } else if (rightExp instanceof SqlExpressionList) {
            SqlExpressionList list = (SqlExpressionList) rightExp;
            SqlExpression[] exprs = new SqlExpression[list.getExprList().length];
            // Every list element must match; a single other element returns the original
            // criterion, so a list is never partly converted.
            for (int i = 0; i < list.getExprList().length; ++i) {
              SqlExpression listElement = list.getExprList()[i];
              if ((listElement instanceof SqlValueExpression) &&
                  (((SqlValueExpression)listElement).getParameterValueAsString().startsWith("1899-12-30 "))) {
                SqlCollection params = new SqlCollection();
                params.add(new SqlValueExpression(SqlValueType.STRING, ((SqlValueExpression)listElement).getParameterValueAsString().substring(11)));
                params.add(new SqlValueExpression(SqlValueType.STRING, "TIME"));
                exprs[i] = new SqlFormulaColumn("CAST", params);
              } else {
                return cond;
              }
            }
            convertedValue = new SqlExpressionList(exprs);
          } else {
            return cond;
          }
          // The new criterion compares the uncast expression directly, keeping operator, custom
          // operator and escape.
          cond = new SqlCriteria(castedValue, cond.getOperator(), cond.getCustomOp(), convertedValue, cond.getEscape());
        }
      }
    }

    return cond;
  }

  /**
   * Replaces a leading interval literal such as SQL_TSI_DAY with the string value "day", in place;
   * a null or empty collection, a first parameter that is not a literal, or an unknown keyword
   * leaves the parameters untouched.
   */
  private void mapDatePart(SqlCollection<SqlExpression> params) {
    if (params!=null && params.size() > 0 && params.get(0) instanceof SqlLiteralExpression) {
      String value = ((SqlLiteralExpression)params.get(0)).getLiteralValue();
      String fn = "";
      if (StringUtils3.equalsIgnoreCase(value, "SQL_TSI_FRAC_SECOND")) {
        fn = "millisecond";
      } else if (StringUtils3.equalsIgnoreCase(value, "SQL_TSI_SECOND")) {
        fn = "second";
      } else if (StringUtils3.equalsIgnoreCase(value, "SQL_TSI_MINUTE")) {
        fn = "minute";
      } else if (StringUtils3.equalsIgnoreCase(value, "SQL_TSI_HOUR")) {
        fn = "hour";
      } else if (StringUtils3.equalsIgnoreCase(value, "SQL_TSI_DAY")) {
        fn = "day";
      } else if (StringUtils3.equalsIgnoreCase(value, "SQL_TSI_WEEK")) {
        fn = "week";
      } else if (StringUtils3.equalsIgnoreCase(value, "SQL_TSI_MONTH")) {
        fn = "month";
      } else if (StringUtils3.equalsIgnoreCase(value, "SQL_TSI_QUARTER")) {
        fn = "quarter";
      } else if (StringUtils3.equalsIgnoreCase(value, "SQL_TSI_YEAR")) {
        fn = "year";
      }
      if ( !StringUtils3.isNullOrEmpty(fn)) {
        params.set(0, new SqlValueExpression(SqlValueType.STRING, fn));
      }
    }
  }
}
