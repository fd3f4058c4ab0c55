package JalraTor;

/** A pair of two values with its edition set to 3. */
public class IndexedPair2 extends ValuePair
{

    /**
     * Creates a pair object.
     *
     * @param aFirstValue first value
     * @param aSecondValue second value
     */
    public IndexedPair2(Object aFirstValue, Object aSecondValue)
    {
        super(aFirstValue, aSecondValue);
        // Edition 3 is set after the base constructor runs.
        setEdition(3);
    }

}
