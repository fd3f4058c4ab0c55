package cdata.sql;

/**
 * Where the next page of a paged result starts: the token that the source handed back with the
 * page just read.
 */
public final class PageInfo
{
	private final String pageToken;
	public PageInfo(String pageToken)
	{
		this.pageToken = pageToken;
	}
	public String getPageToken()
	{
		return pageToken;
	}
}
