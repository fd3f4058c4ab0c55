package JalraTor;

/**
 * A database created on the server: the provider named by its administrate mode serves it, with
 * its create script as that provider's connection string.
 */
final class DatabaseDefinition extends ServerKindStatement {
	DatabaseDefinition(String name, String administrateMode, String createScript) {
		super(name, administrateMode, createScript);
	}
}
