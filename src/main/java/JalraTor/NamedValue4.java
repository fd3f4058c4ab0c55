package JalraTor;

/**
 * Pairs a name with a data provider.
 */
final class NamedValue4
{
    public NamedValue4()
    {
    }
 
   public String name;
   public DataProviderBase value;
 }
