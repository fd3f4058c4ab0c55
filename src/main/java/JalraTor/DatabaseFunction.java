package JalraTor;

import java.sql.Types;

import cdata.sql.FunctionEvaluationContext;

class DatabaseFunction extends OwnedEntry
{
	public static final String NAME = "DATABASE";

	public DatabaseFunction(MySqlRemotingServer owner)
	{
		super(owner, NAME, Types.VARCHAR, 1, 1);
	}

	@Override
	public Object evaluate(FunctionEvaluationContext context, Object[] parameters) throws Exception
	{
		// Takes the connection id of a session; gives null when it is missing, null or not a known session.
		if (parameters != null && parameters.length > 0)
		{
			String name = (String)parameters[0];
			if (name != null)
			{
				TableMetadata table = owner.getSessionInfo(name);
				if (table != null)
				{
					return table.getDatabaseName();
				}
			}
		}

		return null;
	}
}
