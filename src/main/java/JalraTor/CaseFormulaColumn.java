/*
 * Represents a SQL CASE expression as a formula that either reads a value the server already
 * computed or evaluates the clauses locally. evaluate chooses between the two paths. On the local
 * path it runs evaluateCase, then converts any non-null result to the type from getResultDataType.
 * That type is worked out once from the WHEN clauses and the ELSE formula and cached in
 * resultType, so later calls return the same object.
 */
package JalraTor;

import cdata.sql.ColumnInfo;
import cdata.sql.ComparisonType;
import cdata.sql.FormulaEvaluationContext;
import cdata.sql.IFormula;
import cdata.sql.IResultSet;
import cdata.sql.ResultDataType;
import cdata.sql.SqlFormulaColumn;

import java.util.List;

final class CaseFormulaColumn extends FunctionFormula
{
	private final IFormula operand;
	private final IFormula elseResult;
	private final List<LogicalOrFormula> whenClauses;
	/**
	 * Cached result type: null until the first getResultDataType call and never cleared
	 * afterwards.
	 */
	private ResultDataType resultType;
	
	public CaseFormulaColumn(SqlFormulaColumn column, IFormula operand, List<LogicalOrFormula> whenClauses, IFormula elseResult)
	{
		super(column, "CASE", null);

		this.operand = operand;
		this.whenClauses = whenClauses;
		this.elseResult = elseResult;
	}
	
	@Override
	public Object evaluate(FormulaEvaluationContext context, IResultSet metaData) throws Exception
	{
		if (getFunction(context).isServerSideFunction())
		{
			ColumnInfo ci = context.getMetadata(column);
			if (ci == null)
				throw ErrorFactory4.create("Formula", "Unable to find the '{0}' column in the ResultSet.", new Object[]{column.getAlias()});
			// The value is read at the ordinal the context reports for this column, so on this
			// path none of the clauses is evaluated.
			return metaData.getValue(ci.getOrdinal());
		}
		
		Object result = evaluateCase(context, metaData);
		if (result == null)
			return null;

		ResultDataType drt = getResultDataType(context);
		return context.getConverter().getValueAsObject(result, drt.DataType, drt.Scale, null);
	}
	
	@Override
	public ResultDataType getResultDataType(FormulaEvaluationContext context) throws Exception
	{
		if (resultType == null)
		{
			// The first clause's type is always taken, and each later one replaces it only when
			// ErrorCodeFilter.matchesFilter(current, candidate) is true. For clauses of types A
			// then B, the result stays A unless matchesFilter(A, B) holds.
			for (int i=0; i<whenClauses.size(); i++)
			{
				LogicalOrFormula whenClause = whenClauses.get(i);
				
				ResultDataType rt = whenClause.getResultDataType(context);

				if (resultType == null || ErrorCodeFilter.matchesFilter(resultType.DataType, rt.DataType))
					resultType = rt;
			}
			
			// An empty clause list leaves the type unset, and that is reported as an error.
			if (resultType == null)
				throw ErrorFactory4.create("Formula", "Unable to read the WHEN expression.", new Object[0]);
			
			if (elseResult != null)
			{
				ResultDataType rt = elseResult.getResultDataType(context);
				if (ErrorCodeFilter.matchesFilter(resultType.DataType, rt.DataType))
					resultType = rt;
			}
		}

		return resultType;
	}
	
	@Override
	public boolean resultIsConstant() throws Exception
	{
		if (operand != null && !operand.resultIsConstant()) return false;

		for (int i=0; i<whenClauses.size(); i++)
		{
			LogicalOrFormula whenClause = whenClauses.get(i);
			if (!whenClause.resultIsConstant()) return false;
		}

		// Returns true only when the operand (if any) and every clause are constant and a constant
		// ELSE exists; with no ELSE the result is false.
		if (elseResult != null && elseResult.resultIsConstant()) return true;
		
		// at this point, the result may change every time it is evaluated
		return false;
	}

	private Object evaluateCase(FormulaEvaluationContext context, IResultSet metaData) throws Exception
	{
		Object operandResult;
		boolean hasOperand;
		
		// The operand is evaluated once, before the loop, so a simple CASE compares that one value
		// against every WHEN value.
		if (operand != null)
		{
			operandResult = operand.evaluate(context, metaData);
			hasOperand = true;
		}
		else
		{
			operandResult = null;
			hasOperand = false;
		}
		
		if (whenClauses != null)
		{
			// go through the when logical statements and return as soon as one
			// returns a true value
			for (int i=0; i<whenClauses.size(); i++)
			{
				LogicalOrFormula wc = whenClauses.get(i);
				if (hasOperand)
				{
					Object whenValue = wc.getLeft().evaluate(context, metaData);
					Object match = context.getComparer().compare(operandResult, whenValue, ComparisonType.EQUAL);
					// A null comparison result counts as no match, so a null operand or WHEN value
					// moves on to the next clause.
					if (match != null && ((Boolean)match).booleanValue())
						return wc.getRight().evaluate(context, metaData);
				}
				else
				{
					// In the searched form the whole clause is evaluated and compared with
					// NOT_MATCHED by reference, so any other value, including null, is returned as
					// the result.
					Object whenResult = wc.evaluate(context, metaData);
					if (LogicalOrFormula.NOT_MATCHED != whenResult)
						return whenResult;
				}
			}
		}

		if (elseResult != null)
			return elseResult.evaluate(context, metaData);
		
		return null;
	}
}
