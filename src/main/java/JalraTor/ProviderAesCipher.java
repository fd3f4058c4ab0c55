package JalraTor;

/**
 * Holds two objects, passing 0 as the third base constructor argument.
 */
public class ProviderAesCipher extends CipherBase
{
  public ProviderAesCipher(Object i, Object j)
  {
    super(i, j, 0);
  }
}
