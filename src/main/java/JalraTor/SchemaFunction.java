package JalraTor;

import cdata.sql.FunctionEvaluationContext;

class SchemaFunction extends OwnedEntry {

	public static final String NAME = "SCHEMA";

	public SchemaFunction(MySqlRemotingServer server) {
		// Declares the return type as 12 and the argument count as exactly 1, both minimum and
		// maximum.
		super(server, NAME, 12/* 12 : String */, 1, 1);
	}

	/**
	 * Returns the schema the given session is using.
	 * 
	 * @param fec           Function evaluation context.
	 * @param parameterList Arguments; the connection id of the session.
	 * @return The session's schema, or null if the session is not found.
	 */
	@Override
	public Object evaluate(FunctionEvaluationContext fec, Object[] parameterList) throws Exception {
		// A missing, null or unknown connection id yields null rather than an error.
		if (parameterList != null && parameterList.length > 0) {
			String tableName = (String) parameterList[0];
			if (tableName != null) {
				TableMetadata tm = owner.getSessionInfo(tableName);
				if (tm != null) {
					return tm.getSchema();
				}
			}
		}
		return null;
	}
}
