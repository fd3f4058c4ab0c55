package JalraTor;

/**
 * The privileges a principal can be granted on the remoting server.
 */
final class PrivilegeRegistry {
	public static final MySqlPrivilege[] privileges = MySqlPrivilege.values();

	private PrivilegeRegistry() {
	}
}
