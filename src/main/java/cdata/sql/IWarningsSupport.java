package cdata.sql;

import java.util.List;

/**
 * Holds SQLWarning entries that can be listed and later cleared.
 */
public interface IWarningsSupport
{
	public List<SQLWarning> getWarnings();
	public void clearWarnings();
}
