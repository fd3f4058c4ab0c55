/*
 * Implements ISNULL. evaluate picks the first argument unless it is null or renders as an empty
 * string, then converts the choice to the context's result type when one is set. At planning time,
 * prepare and resolveDataType work out the result's data type, mostly from the first argument. As
 * a result, the declared type follows the expression being tested rather than the fallback.
 */
package JalraTor;

import cdata.sql.FunctionEvaluationContext;
import cdata.sql.IFunctionArg;
import cdata.sql.MetaInfo;
import cdata.sql.ResultDataType;
import cdata.sql.SqlCollection;
import cdata.sql.SqlExpression;
import cdata.sql.SqlFormulaColumn;
import cdata.sql.SqlGeneralColumn;
import cdata.sql.SqlValueType;

import java.util.Hashtable;

// ISNULL(expr, default): returns the first argument unless it is null or empty,
// otherwise the second.
class IsNullFunction2 extends BaseFunction {
    public static final String FUNCTION_NAME = "ISNULL";
    /**
     * This value is what isServerSideFunction reports; the no-argument constructor leaves it
     * false.
     */
    private boolean serverSide;

    public IsNullFunction2() {
        this(false);
    }

    public IsNullFunction2(boolean serverSide) {
        super(FUNCTION_NAME, -99, 2, 2);
        this.serverSide = serverSide;
    }

    @Override
    public Object evaluate(FunctionEvaluationContext ctx, Object[] args) throws Exception {
        this.checkArgCount(args);
        Object value = null;
        // Empty strings count as missing: ISNULL('', 'x') and ISNULL(null, 'x') both give 'x',
        // while ISNULL('a', 'x') gives 'a'.
        if (args[0] == null || sharedUtils.getValueAsString(args[0], null).length() <= 0) {
            value = args[1];
        } else {
            value = args[0];
        }
        // The chosen value is converted whichever argument it came from, so a fallback of a
        // different type ends up in the same result type.
        ResultDataType resultDataType = ctx.getFunctionResultDataType();
        if (resultDataType != null) {
            return sharedUtils.getValueAsObject(value, resultDataType.DataType, resultDataType.Precision, null);
        }
        return value;
    }

    @Override
    public IFunctionArg prepare(IFunctionArg[] args) throws Exception {
        // The type stays 12 when there are no arguments or the first argument has neither binding;
        // a dynamic binding wins over a static one.
        int dataType = 12;
        if (args.length > 0) {
            if (args[0].getDynamicBinding() != null) {
                dataType = args[0].getDynamicBinding().getDataType();
            } else if (args[0].getStaticBinding() != null) {
                // A NULL literal as the first argument takes its type from the second argument's
                // static binding instead.
                if (args[0].getStaticBinding().getValueType() == SqlValueType.NULL && args.length > 1) {
                    dataType = args[1].getStaticBinding().getDataType();
                } else {
                    dataType = args[0].getStaticBinding().getDataType();
                }
            }
        }
        return new FunctionColumnInfo(
                new MetaInfo(-1, "", "", "", "", this.getName(), this.getName(),
                        dataType, 0, 0, 0, 0,
                        false, false, false, true,
                        true, false, false,
                        null, null, null),
                null);
    }

    @Override
    public boolean isServerSideFunction() {
        return this.serverSide;
    }

    @Override
    public boolean isDeterministic() {
        return true;
    }

    public static int resolveDataType(SqlFormulaColumn formula,
                                      Hashtable<String, CachedColumns> tableCols,
                                      CachedColumns singleColumns) throws Exception {
        SqlCollection parms = formula.getParameters();
        int dataType = 12;
        if (parms != null && parms.size() > 0) {
            SqlExpression parm = (SqlExpression) parms.get(0);
            if (parm instanceof SqlGeneralColumn) {
                SqlGeneralColumn parmColumn = (SqlGeneralColumn) parm;
                String tableName = parmColumn.getTableName();
                CachedColumns colList;
                // An unqualified column is looked up in singleColumns and a qualified one in
                // tableCols under its lower-cased table name; a missing table, or a first
                // parameter that is not a column, leaves 12.
                if (StringUtils3.isNullOrEmpty(tableName)) {
                    colList = singleColumns;
                } else {
                    colList = tableCols.get(tableName.toLowerCase());
                }
                if (colList != null) {
                    dataType = colList.getDataType(parmColumn.getColumnName());
                }
            }
        }
        return dataType;
    }
}
