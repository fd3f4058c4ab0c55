/*
 * Resolves operation names to classes through a lazily created singleton. A name that does not
 * already start with "RSSBUS." is first tried with that prefix, then as given. Each try checks
 * DataAccessProvider.classRegistry first, then a built-in table of core operations, then
 * FormatterRegistry2, so registry entries take precedence over the built-in ones.
 */
package JalraTor;

import java.util.Hashtable;

class CoreOpsClassResolver implements RsbOperations
{

    private static RsbOperations instance;
    private static Hashtable<String, Class> classMap;

    private CoreOpsClassResolver()
    {
    }

    public static RsbOperations getInstance()
    {
        if (null == instance)
            instance = new CoreOpsClassResolver();
        return instance;
    }

    @Override
    public Class findClass(String className) throws ConnectorException
    {
        // The table is built once, under a lock with a second null check; the lock is the
        // singleton itself, which exists once findClass is called on it.
        if (null == classMap)
        {
            synchronized (instance)
            {
                if (null == classMap)
                {
                    classMap = new Hashtable<String, Class>();
                    classMap.put("RSSBUS.COREOPS.PSEUDOTABLESELECT", ResultSetHandler.class);
                    classMap.put("RSSBUS.COREOPS.PSEUDOTABLEINSERT", ResultSetWrapper3.class);
                    classMap.put("RSSBUS.COREOPS.PSEUDOTABLEUPDATE", ResultSetCloser.class);
                    classMap.put("RSSBUS.COREOPS.PSEUDOTABLEDELETE", BufferedResultSetHandler.class);
                    classMap.put("RSSBUS.COREOPS.EXECOPERATION", SqlQueryOperation.class);
                    classMap.put("RSSBUS.COREOPS.INSTALLLICENSE", LicenseInstaller.class);
                    classMap.put("RSSBUS.COREOPS.CLEARMETADATACACHE", CacheCleaner.class);
                    classMap.put("RSSBUS.COREOPS.LISTINDEXES", IndexMetadataProvider.class);
                }
            }
        }
        Class clazz = null;
        // Example: "COREOPS.LISTINDEXES" is tried as "RSSBUS.COREOPS.LISTINDEXES" and resolves to
        // IndexMetadataProvider.
        if (!StringUtils3.startsWith(className, "RSSBUS.", true))
            clazz = lookupClass("RSSBUS." + className);
        if (null == clazz)
            clazz = lookupClass(className);
        return clazz;
    }

    private static Class lookupClass(String className)
    {
        if (DataAccessProvider.classRegistry.containsKey(className))
            return DataAccessProvider.classRegistry.get(className);
        if (classMap.containsKey(className))
            return classMap.get(className);
        return FormatterRegistry2.findFormatterClass(className);
    }

    @Override
    public Object resolveValue(String valueName) throws ConnectorException
    {
        // No values are resolved here; every name gives null.
        return null;
    }
}
