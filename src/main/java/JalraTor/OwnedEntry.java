/*
 * Function base that keeps the MySqlRemotingServer given at construction in owner for subclasses.
 */
package JalraTor;

abstract class OwnedEntry extends BaseFunction {
	protected MySqlRemotingServer owner;
	protected OwnedEntry (final MySqlRemotingServer server, String name, int min, int max, int returnType) {
		super(name, min, max, returnType);
        owner = server;
	}
}
