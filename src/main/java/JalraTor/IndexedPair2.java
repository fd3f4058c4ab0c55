package JalraTor;

/** A pair of two values with its type set to 3. */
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
        // The type code 3 marks this pair kind; it is set after the base constructor runs.
        setType(3);
    }

}
