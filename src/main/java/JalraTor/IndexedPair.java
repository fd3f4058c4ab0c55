package JalraTor;

public class IndexedPair extends Pair
{
	public IndexedPair(Object obj1, Object obj2)
	{
		super(obj1, obj2);
		// Always starts on edition 0.
		setEdition(0);
	}
}
