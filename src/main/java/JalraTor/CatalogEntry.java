/*
 * Mutable holder pairing a name with a DataProviderBase value.
 */
package JalraTor;

final class CatalogEntry
{
    public CatalogEntry()
    {
    }
 
   public String name;
   public DataProviderBase value;
 }
