package JalraTor;

class Ed448Scalar
  {
  /**
   * A point, together with the 16 words that scale it.
   */
  public ExpandedPoint point=new ExpandedPoint();
  public int[] scale=new int[16];
  }
