package JalraTor;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The named data providers that the information schema tables list, in the order they were
 * added; names match ignoring case.
 */
final class CatalogList
{
    public final List<CatalogEntry> entries = new ArrayList<CatalogEntry>();

    public CatalogList()
    {
    }

    /**
     * The first entry of the name, or null when there is none.
     */
    public CatalogEntry get(String name)
    {
        for (CatalogEntry entry : entries)
        {
            if (StringUtils3.equalsIgnoreCase(entry.name, name))
            {
                return entry;
            }
        }
        return null;
    }

    public void add(String name, DataProviderBase value)
    {
        CatalogEntry entry = new CatalogEntry();
        entry.name = name;
        entry.value = value;
        entries.add(entry);
    }

    /**
     * Adds the provider under the name, in place of any provider registered under it before.
     */
    public void register(String name, DataProviderBase value)
    {
        unregister(name);
        add(name, value);
    }

    public void unregister(String name)
    {
        for (Iterator<CatalogEntry> it = entries.iterator(); it.hasNext();)
        {
            if (StringUtils3.equalsIgnoreCase(it.next().name, name))
            {
                it.remove();
            }
        }
    }
}
