/*
 * Describes one custom column by display name, internal name and an optional description, and
 * turns it into result-set column metadata. setSettings must be called before createColumnInfo,
 * because createColumnInfo reads transformNames from those settings. When that flag is set, every
 * name string passed into the metadata goes through StringUtils3.escape first.
 */
package JalraTor;

import cdata.sql.ColumnInfo;
import cdata.sql.MetaInfo;

import java.sql.Types;

public class CustomColumnDefinition
{
  protected String displayName;
  protected String name;
  protected ResolverSettings settings;
  private String description;

  public CustomColumnDefinition()
  {
  }

  public CustomColumnDefinition(String displayName, String name)
  {
    this.displayName = displayName;
    this.name = name;
  }

  public CustomColumnDefinition(String displayName, String name, String description)
  {
    this.displayName = displayName;
    this.name = name;
    this.description = description;
  }

  public void setSettings(ResolverSettings settings)
  {
    this.settings = settings;
  }

  public ColumnInfo createColumnInfo(int ordinal, String alias)
  {
    // The column is always reported as a VARCHAR of size 255. alias fills two argument positions
    // and displayName fills two others.
    return new MetaInfo(ordinal, settings.transformNames ? StringUtils3.escape("ExampleCo") : "ExampleCo", settings.transformNames ? StringUtils3.escape("JDBCODBC") : "JDBCODBC", settings.transformNames ? StringUtils3.escape(alias) : alias, settings.transformNames ? StringUtils3.escape(alias) : alias, settings.transformNames ? StringUtils3.escape(displayName) : displayName, settings.transformNames ? StringUtils3.escape(displayName) : displayName, Types.VARCHAR, 0, 255, 0, 0, false, false, false, true, false, false, false, null, null, null);
  }

  public String getName()
  {
    return name;
  }

  public String getDescription() {
    return description;
  }
}
