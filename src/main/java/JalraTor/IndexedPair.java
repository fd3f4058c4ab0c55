package JalraTor;

public class IndexedPair extends Pair
{
	public IndexedPair(Object obj1, Object obj2)
	{
		super(obj1, obj2);
		// Always starts at index 0.
		setIndex(0);
	}
}
