/*
 * A BaseSqlContext that passes its settings, null by default, to the base.
 */
package JalraTor;

public class DefaultSqlContext extends BaseSqlContext
{
  public DefaultSqlContext()
  {
    this(null);
  }

  public DefaultSqlContext(SqlSettings config)
  {
    super(config);
  }
}
