package cdata.sql;

/**
 * Provides paged access of large query results.
 */
public interface IPageResult {
	/**
	 * Set the current index within the page to zero-based index.
	 *
	 * @param idx integer
	 * @return boolean
	 * @throws Exception
	 */
	boolean setIndexWithinPage(int idx) throws Exception;

	/**
	 * Gets the current rows on page.
	 *
	 * @return an integer of rows in page
	 * @throws Exception
	 */
	int getRowsInPage() throws Exception;

	/**
	 * Set the expected or preferred page-size (number of rows to fetch per page).
	 *
	 * @param sz Size of cache
	 * @throws Exception
	 */
	void setCacheSize(int sz) throws Exception;

	/**
	 * Get the current page-size.
	 *
	 * @return integer value of cache -size
	 * @throws Exception
	 */
	int getCacheSize() throws Exception;

	/**
	 * Moves to the first page of rows in the result-set.
	 *
	 * @return boolean
	 * @throws Exception
	 */
	boolean moveToFirstPage() throws Exception;

	/**
	 * Moves forward to the next page of rows in the result-set.
	 *
	 * @return boolean
	 * @throws Exception
	 */
	boolean nextPage() throws Exception;

	/**
	 * Gets the flag indicating paging support.
	 *
	 * @return a boolean flag of the IsPagingSupport
	 */
	boolean IsPagingSupport();
}
