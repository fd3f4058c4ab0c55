/*
 * Evaluates a formula function as a query column. The constructor records the formula, alias and
 * evaluation context. buildColumnInfo binds the argument nodes and asks the formula for its result
 * type. The evaluate methods collect a row's argument values and call the function the formula
 * returns. buildColumnInfo must run before evaluation, because it sets the data type, time
 * handling and result type every evaluation uses. A nested metadata context lets the formula
 * resolve column references against its own arguments before falling back to the outer context.
 */
package JalraTor;

import cdata.sql.ColumnInfo;
import cdata.sql.FormulaEvaluationContext;
import cdata.sql.FunctionEvaluationContext;
import cdata.sql.ICoreTypeConverter;
import cdata.sql.IDataConnection;
import cdata.sql.IFormula;
import cdata.sql.IFunction;
import cdata.sql.IValueComparer;
import cdata.sql.IValueConverter;
import cdata.sql.MetaInfo;
import cdata.sql.ResultDataType;
import cdata.sql.SqlColumn;
import cdata.sql.SqlFormulaColumn;
import cdata.sql.SqlValueExpression;
import cdata.sql.SqlValueType;
import cdata.sql.UnsignedDataTypes;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * 表达式函数列
 *
 */
class FormulaFunc extends ExpressionColumn {
	private IFormula formula;
	/**
	 * Starts at Integer.MAX_VALUE and only changes for a top-level column, since setDataIndex
	 * ignores calls when the node has a parent.
	 */
	private int dataIndex = Integer.MAX_VALUE;
	private String alias;
	/**
	 * Holds -99 until buildColumnInfo stores the computed type; every DoubleValue built during
	 * evaluation carries this value.
	 */
	private int dataType = -99;
	private FormulaEvaluationContext context;
	private FunctionEvaluationContext functionContext;
	private boolean useRsbTime;
	
	public FormulaFunc(SqlFormulaColumn expression, IFormula formula, String expressStr, ExprNode parent, FormulaEvaluationContext context) {
		super(expression, expressStr, parent);
		alias = expression.getAlias();
		if (StringUtils2.isNullOrEmpty(alias)) {
			alias = expressStr;
		}
		this.context = context;
		functionContext = new WrappedFunctionContext(context);
		this.formula = formula;
		// 没有参数，则放一个空节点
		if (expression.getParameters().size() == 0) {
			// A placeholder child for zero-argument calls. The evaluation loops skip NullColumn
			// nodes, so the function still receives an empty argument array.
			linkChildren(null, new NullColumn(parent));
		}
	}

	@Override
	protected ColumnInfo buildColumnInfo(ExecutionContext context) throws Exception {
	    // Each argument is bound to the execution context first, so the metadata lookups below see
	    // bound nodes.
	    for (ChannelAccess parameter : getChildren()) {
	        parameter.bindContext(context);
	    }
		ColumnMetadataContext metaContext = new ColumnMetadataContext(this.context, getChildren());
        ResultDataType dataType = this.formula.getResultDataType(metaContext);
        this.functionContext.setFunctionResultDataType(dataType);
        // Builds column metadata from the formula's result type, converting unsigned types to
        // their signed form. Column size, precision and scale come straight from the result type.
        ColumnInfo info = new MetaInfo(-1, "", "", "", "", 
                this.getTableName(), alias, 
                UnsignedDataTypes.convertToSignedDataType(dataType.DataType), 0, dataType.ColumnSize,
                dataType.Precision, dataType.Scale, 
                false, false, false, true, true, false, false, null, null, null);
        this.dataType = info.getDataType();
        this.useRsbTime = context.useRsbTime();
        return info;
	}

	@Override
	public void setDataIndex(int dataIndex) {
		if (this.getParentNode() == null) {
			this.dataIndex = dataIndex;
		}
	}

	@Override
	public int getDataIndex() {
		return dataIndex;
	}
	
	@Override
	public Value evaluateRow(ValueList row) throws Exception {
		return evaluateRow(row, false);
	}

	/**
	 * The function over the values of a grouped row, where an aggregate argument gives its group's
	 * value.
	 */
	@Override
	public Value lookupOwner(ValueList row) throws Exception {
		return evaluateRow(row, true);
	}

	/**
	 * The grouped flag picks lookupOwner over evaluate for each argument, so aggregate arguments
	 * supply their group value. The function is fetched from the formula on every row, and its raw
	 * result is wrapped with the stored type.
	 */
	private Value evaluateRow(ValueList row, boolean grouped) throws Exception {
		List<Object> params = new ArrayList<Object>();
		for (ChannelAccess parameter : getChildren()) {
		    if (parameter instanceof NullColumn) {
		        continue;
		    }
			params.add((grouped ? parameter.lookupOwner(row) : parameter.evaluate(row)).getValue());
		}
		IFunction function = formula.getFunction(context);
		Object result = function.evaluate(functionContext, params.toArray());
		return new DoubleValue(result, dataType, useRsbTime);
	}
	
	@Override
	protected Value evaluateRowOrNull(ValueList row) throws Exception {
        List<Object> params = new ArrayList<Object>();
        for (ChannelAccess parameter : getChildren()) {
            if (parameter instanceof NullColumn) {
                continue;
            }
            // getRowValue may return null here, and that null then goes to the function as a null
            // argument instead of failing on getValue.
            Value val = parameter.getRowValue(row);
            if (val == null) {
            	params.add(null);
            } else {
            	params.add(val.getValue());
            }
        }
        IFunction function = formula.getFunction(context);
        Object result = function.evaluate(functionContext, params.toArray());
        return new DoubleValue(result, dataType, useRsbTime);
    }

	/**
	 * Adapts the formula context to the function-context type, forwarding connection, comparer and
	 * converters; buildColumnInfo sets the result data type on it once.
	 */
	static class WrappedFunctionContext extends FunctionEvaluationContext {
		private FormulaEvaluationContext context;

		public WrappedFunctionContext(FormulaEvaluationContext context) {
			this.context = context;
		}

		@Override
		public IDataConnection getConnection() {
			return context.getConnection();
		}

		@Override
		public IValueComparer getComparer() {
			return context.getComparer();
		}

		@Override
		public IValueConverter getConverter() {
			return context.getConverter();
		}

		@Override
		public IValueConverter getClientConverter() {
			return context.getClientConverter();
		}

		@Override
		public ICoreTypeConverter getInvariantTypeConverter() {
			return context.getInvariantTypeConverter();
		}
	}
	
	/**
	 * Stands for the missing argument of a zero-argument call. It returns the NULL option value
	 * for any row and skips parameter resolution, and copies of it keep the same parent.
	 */
	class NullColumn extends AliasedSqlExpression {
	    public NullColumn(ExprNode parent) {
            super(new SqlValueExpression(SqlValueType.NULL, null), parent, null);
        }

        @Override
        public void resolveParameter(ExecutionContext context) throws Exception {
            // do nothing
        }
        
        @Override
	    public Value evaluateRow(ValueList row) throws Exception {
	        return OptionValue.NULL_VALUE;
	    }
        
        @Override
        public Value getRowValue(ValueList row) throws Exception {
            return OptionValue.NULL_VALUE;
        }

        @Override
        protected SqlColumnNode newInstance() throws Exception {
            return new NullColumn(getParentNode());
        }
	}
	
	/**
	 * Metadata view passed to the formula while it computes its result type. It answers column
	 * lookups from the formula's own arguments first and otherwise forwards every call to the
	 * outer context.
	 */
	class ColumnMetadataContext extends FormulaEvaluationContext {
	    private FormulaEvaluationContext context;
	    private List<ChannelAccess> children;

	    public ColumnMetadataContext(FormulaEvaluationContext context, List<ChannelAccess> children) {
	        this.context = context;
	        this.children = children;
	    }
	    
        @Override
        public IDataConnection getConnection() {
            return context.getConnection();
        }

        @Override
        public IValueConverter getConverter() {
            return context.getConverter();
        }

        @Override
        public IValueConverter getClientConverter() {
            return context.getClientConverter();
        }

        @Override
        public ICoreTypeConverter getInvariantTypeConverter() {
            return context.getInvariantTypeConverter();
        }

        @Override
        public IValueComparer getComparer() {
            return context.getComparer();
        }

        @Override
        public ColumnInfo getMetadata(SqlColumn column) throws Exception {
            // Example: for a column aliased price with no table, any argument ColumnRef named
            // PRICE matches regardless of its table. With table t, the ColumnRef's getAlias4 must
            // also equal t, ignoring case.
            ColumnInfo info = findColumn(children, column.getAlias(), column.getTable() == null ? null: column.getTable().getAlias());
            if (info == null) {
                info = context.getMetadata(column);
            }
            return info;
        }

        @Override
        public IFunction getFunction(SqlFormulaColumn column) throws Exception {
            return context.getFunction(column);
        }

        @Override
        public boolean getAcceptSourceDateTimeString() {
            // Returns this object's own inherited field, not the wrapped context's setting.
            return acceptSourceDateTimeString;
        }

        @Override
        public Hashtable<String, Object> getPreEvaluateValues() {
            return context.getPreEvaluateValues();
        }
        
        /**
         * Depth-first search. A node with children is searched through its children only. A leaf
         * counts when it is a ColumnRef without an expression whose column name matches. The first
         * match wins, and null means no argument has that column.
         */
        private ColumnInfo findColumn(List<ChannelAccess> parameters, String alias, String tableAlias) {
            for (ChannelAccess parameter : parameters) {
                for (ExprNode node : parameter.getConditions()) {
                    List<ChannelAccess> children = node.getChildren();
                    if (children != null) {
                        ColumnInfo info = findColumn(children, alias, tableAlias);
                        if (info != null) {
                            return info;
                        }
                    } else if (node instanceof ColumnRef && !((ColumnRef) node).hasExpression() && 
                                StringUtils2.equalsIgnoreCase(node.getColumnName(), alias) &&
                                    (StringUtils2.isNullOrEmpty(tableAlias) ||
                                            StringUtils2.equalsIgnoreCase(((ColumnRef) node).getAlias4(), tableAlias))) {
                        return node.getColumnInfo(-1, 0);
                    }
                }
            }
            return null;
        }
	}
}
