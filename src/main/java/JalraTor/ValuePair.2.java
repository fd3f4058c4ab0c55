package JalraTor;

public class ValuePair
  extends PairBase
{
  public ValuePair(Object paramObject1, Object paramObject2)
  {
    super(paramObject1, paramObject2);
    // Kind 1 marks this pair as a ValuePair within PairBase.
    setKind(1);
  }
}
