package JalraTor;

/**
 * The x and y coordinates of an Ed448 point, each as sixteen 28-bit limbs.
 */
class IntArrayPair
  {
  public int[] x=new int[16];
  public int[] y=new int[16];
  }
