package JalraTor;

/**
 * Finds the extension (operation, formatter, function or compiled script) registered under a
 * name, and takes library imports that widen the names it resolves.
 */
interface ExtensionRegistry
{
  void addImport(String libraryNamespace, String functionNamespace, String alias) throws ConnectorException;

  ExtensionEntry find(String name, int kind) throws ConnectorException;
}
