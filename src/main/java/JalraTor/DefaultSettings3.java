package JalraTor;

public class DefaultSettings3 extends PermutationSponge {

  /**
   * Sets the sizes before reset() so that the state is built for them.
   */
  public DefaultSettings3() {
    size = 384;
    rate = 104;
    reset();
  }

  @Override
  public Object clone() throws CloneNotSupportedException {
    // Clones through a fresh instance plus copyTo, so super.clone() is never used.
    DefaultSettings3 result = new DefaultSettings3();
    copyTo(result);
    return result;
  }
}
