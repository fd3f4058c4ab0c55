package cdata.sql;

/**
 * How much of a query a source can evaluate by itself: none of it, part of it, or all of it.
 */
public enum ResultInfo
{
	None,
	Partial,
	Complete
}
