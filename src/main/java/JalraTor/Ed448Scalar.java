package JalraTor;

class Ed448Scalar
  {
  /**
   * Point state, together with 16 offset slots.
   */
  public ExpandedPoint state=new ExpandedPoint();
  public int[] offsets=new int[16];
  }
