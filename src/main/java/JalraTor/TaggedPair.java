package JalraTor;

public class TaggedPair extends Pair
{
  public TaggedPair(Object l, Object r)
  {
    super(l, r);
    // Every instance parses edition 4.
    setEdition(4);
  }
}
