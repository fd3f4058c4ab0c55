package JalraTor;

import java.util.List;

interface ResultSource
{
	void setCacheable(boolean v);
	
	void reset();
	
	/**
	 * Returns the rows for the current state; reset comes before a re-fetch.
	 */
	List<ResultRow> fetchRows() throws Exception;
}
