package JalraTor;

public class TaggedPair extends Pair
{
  public TaggedPair(Object l, Object r)
  {
    super(l, r);
    // Every instance carries tag 4.
    setTag(4);
  }
}
