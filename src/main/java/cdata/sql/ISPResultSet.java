/*
 * Exposes output parameters, and reads output and return values as a requested type.
 */
package cdata.sql;

public interface ISPResultSet
{
	SpParameterInfo[] getOutputParameters();
	Object getOutputValue(String columnAlias, int outputType) throws Exception;
	Object getReturnValue(int returnType) throws Exception;
}
