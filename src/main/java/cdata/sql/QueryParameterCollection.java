package cdata.sql;

import java.util.ArrayList;

/**
 * The parameters handed to a statement, in placeholder order.
 */
public class QueryParameterCollection extends ArrayList<QueryParameter>
{
	public static final QueryParameterCollection Empty = new QueryParameterCollection(0);
	public QueryParameterCollection()
	{
		super();
	}
	public QueryParameterCollection(int initialCapacity)
	{
		super(initialCapacity);
	}
}
