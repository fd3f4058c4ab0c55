package cdata.sql;

/**
 * Interface for multiple result-set.
 */
public interface IMultipleResultSet {
	/**
	 * Moves to next result.
	 *
	 * @return boolean
	 * @throws Exception
	 */
	boolean nextResult() throws Exception;

	/**
	 * Is SP result.
	 *
	 * @return boolean
	 */
	boolean isSPResult();
}
