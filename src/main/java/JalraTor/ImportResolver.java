/*
 * Resolves extension functions by name by layering imported libraries over a parent registry.
 * addImport opens a library through the ResourceLocator and records it. When a namespace is given,
 * it also records an alias-to-namespace entry. find then tries the alias-qualified imports, then
 * each imported library with the name as written, then the parent. All state lives in the two
 * Vectors, so an import added later is seen by the next find.
 */
package JalraTor;

import java.util.Vector;

class ImportResolver implements ExtensionRegistry
{
  private ExtensionRegistry parent;

  /**
   * Distinct libraries opened by addImport, kept in first-import order.
   */
  private Vector libraries = new Vector();

  /**
   * ImportEntry records, one for each addImport call with a non-blank namespace; repeated entries
   * are kept.
   */
  private Vector imports = new Vector();
  private ResourceLocator libraryManager;

  class ImportEntry
  {
    public ResourceLocator library;
    public String namespace;
    public String alias;

    public ImportEntry(String alias, String namespace, ResourceLocator resolver)
    {
      this.alias = alias;
      this.namespace = namespace;
      this.library = resolver;
    }
  }

  public ImportResolver(ExtensionRegistry parent, ResourceLocator libraryManager)
  {
    this.parent = parent;
    this.libraryManager = libraryManager;
  }
  @Override
  public void addImport(String libraryNamespace, String functionNamespace, String alias) throws ConnectorException
  {
    // An unknown library fails the import with ConnectorException before anything is recorded.
    ResourceLocator resolver = this.libraryManager.open(libraryNamespace);
    if (resolver == null)
    {
      throw new ConnectorException("rsb:import", "Could not find the library '" + libraryNamespace + "'.");
    }
    if (!this.libraries.contains(resolver))
    {
      this.libraries.add(resolver);
    }

    // A null alias is stored as the empty string, which is the alias find uses for names without a
    // dot.
    if (alias == null)
    {
      alias = "";
    }
    if (!StringUtils3.isBlank(functionNamespace))
    {
      this.imports.add(new ImportEntry(alias, functionNamespace, resolver));
    }
  }

  private ExtensionEntry lookupInLibraries(String functionName, int argsCount)
    throws ConnectorException
  {
    for (int i = 0; i < this.libraries.size(); i++)
    {
      ResourceLocator locator = (ResourceLocator)this.libraries.get(i);
      ExtensionEntry found = locator.openAt(functionName, argsCount);
      if (found != null)
        return found;
    }
    return null;
  }

  @Override
  public ExtensionEntry find(String functionName, int argsCount)
    throws ConnectorException
  {
    ExtensionEntry result = null;
    String alias = "";
    String qualifiedName = functionName;
    // Only a dot after the first character splits the name. "m.sum" gives alias "m" and name
    // "sum", while ".sum" or "sum" keep alias "" and the whole name.
    int dotPos = functionName.indexOf('.');
    if (dotPos > 0)
    {
      alias = functionName.substring(0, dotPos);
      qualifiedName = functionName.substring(dotPos + 1);
    }

    if (alias != null)
    {
      result = lookupImport(alias, qualifiedName, argsCount);
    }
    if (result == null)
    {
      // Libraries are asked with the name exactly as given, alias prefix included.
      result = lookupInLibraries(functionName, argsCount);
    }
    if (result == null)
    {
      result = this.parent.find(functionName, argsCount);
    }
    return result;
  }

  private ExtensionEntry lookupImport(String alias, String qualifiedName, int argsCount)
    throws ConnectorException
  {
    // Walks newest first, so the latest matching import of an alias wins. Example: an entry with
    // alias "m" and namespace "math" turns "m.sum" into "math.sum" and asks that entry's library;
    // a null answer moves on to older entries.
    for (int i = this.imports.size() - 1; i >= 0; i--)
    {
      ImportEntry qualifier = (ImportEntry)this.imports.get(i);
      if (qualifier.alias.equals(alias))
      {
        String functionName = qualifier.namespace + "." + qualifiedName;
        ExtensionEntry result = qualifier.library.openAt(functionName, argsCount);
        if (result != null)
        {
          return result;
        }
      }
    }
    return null;
  }
}
