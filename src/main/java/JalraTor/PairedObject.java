package JalraTor;

/**
 * A pair of objects of edition 5.
 */
public class PairedObject extends PairBase
{

  /**
   * Creates a pair.
   *
   * @param first the first object of the pair
   * @param last the second object of the pair
   */
  public PairedObject(Object first, Object last)
  {
    super(first, last);
    setEdition(5);
  }

}
