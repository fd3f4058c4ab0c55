/*
 * Applies LimitResultSet's row limit to a paged result, while every IPageResult call passes
 * straight through to the wrapped object.
 */
package JalraTor;

import cdata.sql.IPageResult;
import cdata.sql.IResultSet;

class PageResultAdapter extends LimitResultSet implements IPageResult
{
	private IPageResult pageResult;



	public PageResultAdapter(IPageResult resultSet, int limit)
	{
		// The argument is cast to IResultSet, so it must implement both interfaces or the
		// constructor throws ClassCastException.
		super((IResultSet) resultSet, limit);
		pageResult = resultSet;
	}



	@Override
	public boolean setIndexWithinPage(int index) throws Exception {
		return pageResult.setIndexWithinPage(index);
	}

	@Override
	public int getRowsInPage() throws Exception {
		return pageResult.getRowsInPage();
	}

	@Override
	public void setCacheSize(int n) throws Exception {
		pageResult.setCacheSize(n);
	}

	@Override
	public int getCacheSize() throws Exception {
		return pageResult.getCacheSize();
	}

	@Override
	public boolean moveToFirstPage() throws Exception {
		return pageResult.moveToFirstPage();
	}

	@Override
	public boolean nextPage() throws Exception {
		return pageResult.nextPage();
	}

	@Override
	public boolean IsPagingSupport() {
		// Returns true without asking the wrapped result.
		return true;
	}
}
