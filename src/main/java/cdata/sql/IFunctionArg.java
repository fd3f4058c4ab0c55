package cdata.sql;

/**
 * Interface for function argument.
 */
public interface IFunctionArg {
	/**
	 * Gets the dynamic-binding.
	 *
	 * @return ColumnInfo
	 */
	ColumnInfo getDynamicBinding();

	/**
	 * Gets the static-binding.
	 *
	 * @return SqlValue
	 */
	SqlValue getStaticBinding();
}
