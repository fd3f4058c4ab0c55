package cdata.sql;

/**
 * Next page watcher interface.
 */
public interface INextPageWatcher {
	/**
	 * Called on the next page.
	 *
	 * @param val Represents value
	 * @throws Exception
	 */
	void onNextPage(Object val) throws Exception;

	/**
	 * Called at the end of a page.
	 *
	 * @param page Represents page information
	 * @throws Exception
	 */
	void onPageEnd(PageInfo page) throws Exception;
}
