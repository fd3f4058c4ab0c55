/*
 * Options object that hands owner and settings to BaseOptions and then applies configure(5).
 */
package JalraTor;

public class DefaultOptions3 extends BaseOptions
{
  public DefaultOptions3(Object owner, Object settings)
  {
    super(owner, settings);
    configure(5);
  }
}
