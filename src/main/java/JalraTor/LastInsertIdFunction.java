package JalraTor;

import java.sql.Types;

import cdata.sql.FunctionEvaluationContext;

/**
 * LAST_INSERT_ID(): the last id the server generated, null before any.
 */
class LastInsertIdFunction extends OwnedEntry {

	public LastInsertIdFunction(MySqlRemotingServer server) {
		super(server, SystemFunctions.LAST_INSERT_ID_FUNCTION, Types.BIGINT, 0, 0);
	}

	@Override
	public Object evaluate(FunctionEvaluationContext context, Object[] parameters) throws Exception {
		return owner.counters.get("last_insert_id");
	}
}
