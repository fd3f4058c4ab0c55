package JalraTor;

/**
 * Holds two objects, passing 0 as the third base constructor argument.
 */
public class ObjectPair extends CipherBase
{
  public ObjectPair(Object i, Object j)
  {
    super(i, j, 0);
  }
}
