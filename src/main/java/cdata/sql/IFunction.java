package cdata.sql;

/**
 * A SQL function that the engine can resolve by name and evaluate.
 */
public interface IFunction
{
	String getName();

	int getReturnDataType();

	int getMinArgs();

	int getMaxArgs();

	boolean isServerSideFunction();

	boolean isAggregateFunction();

	boolean isPreEvaluatable();

	IFunctionArg prepare(IFunctionArg[] args) throws Exception;

	Object evaluate(FunctionEvaluationContext context, Object[] args) throws Exception;
}
