package JalraTor;

/**
 * A precomputed Ed448 table point: its x, y and t coordinates, each as sixteen 28-bit limbs.
 */
class ExpandedPoint
  {
  public int[] x=new int[16];
  public int[] y=new int[16];
  public int[] t=new int[16];
  }
