package JalraTor;

import java.sql.Types;

import cdata.sql.FunctionEvaluationContext;

/**
 * VERSION(): the server version the handshake announces.
 */
class VersionFunction extends OwnedEntry {

	public VersionFunction(MySqlRemotingServer server) {
		super(server, SystemFunctions.VERSION_FUNCTION, Types.VARCHAR, 0, 0);
	}

	@Override
	public Object evaluate(FunctionEvaluationContext context, Object[] parameters) throws Exception {
		return owner.getServerInfo();
	}
}
