/*
 * Adds building state to a select statement: a collection of extra columns, an alias-scoping flag,
 * a fetch mode and a set of table aliases. The one-argument constructor takes the flag and mode
 * from a source that is itself an AliasedSelectStatement, and otherwise uses true and None. Both
 * constructors end in copyFrom. For an aliased source, copyFrom clones the extra columns and
 * copies the alias set into a new HashSet. clone takes the same path, so a copy never shares its
 * alias set with the original.
 */
package JalraTor;

import cdata.sql.SqlCollection;
import cdata.sql.SqlColumn;
import cdata.sql.SqlSelectStatement;
import cdata.sql.SqlStatement;
import cdata.sql.SqlTable;

import java.util.HashSet;
import java.util.Iterator;

class AliasedSelectStatement extends SqlSelectStatement
{
  enum FetchMode
  {
    None, Full, Immediate
  }

  private SqlCollection<SqlColumn> columns;
  private boolean aliasScoped;
  private FetchMode mode;

  /**
   * Null until addAlias first runs or copyFrom copies a non-null set; hasAlias treats null as
   * empty. Entries are stored lower-cased.
   */
  private HashSet<String> aliases;

  public AliasedSelectStatement(SqlSelectStatement statement)
  {
    this(statement, statement instanceof AliasedSelectStatement ? ((AliasedSelectStatement)statement).aliasScoped : true,
      statement instanceof AliasedSelectStatement ? ((AliasedSelectStatement)statement).mode : FetchMode.None);
  }

  public AliasedSelectStatement(SqlSelectStatement statement, boolean aliasScoped, FetchMode mode)
  {
    super(statement.getDialectProcessor());

    this.columns = new SqlCollection<SqlColumn>();
    this.mode = FetchMode.None;

    this.aliasScoped = aliasScoped;
    this.mode = mode;
    // Runs after the fields are set, so copyFrom can replace columns and copy aliases from the
    // source.
    copyFrom(statement);
  }

  public SqlCollection<SqlColumn> getExtraColumns()
  {
    return this.columns;
  }

  @Override
  public Object clone()
  {
    return new AliasedSelectStatement(this);
  }

  @Override
  protected void copyFrom(SqlStatement statement)
  {
    super.copyFrom(statement);

    if (statement instanceof AliasedSelectStatement)
    {
      this.columns = ((AliasedSelectStatement)statement).columns.clone();

      if (((AliasedSelectStatement)statement).aliases != null)
      {
        this.aliases = new HashSet<String>();
        for (Iterator i = ((AliasedSelectStatement)statement).aliases.iterator(); i.hasNext();)
        {
          this.aliases.add((String)i.next());
        }
      }
    }
    else
    {
      this.columns = new SqlCollection<SqlColumn>();
    }

  }

  public boolean isAliasScoped()
  {
    return this.aliasScoped;
  }

  public boolean isModeNone()
  {
    return this.mode == FetchMode.None;
  }

  public boolean isModeFull()
  {
    return this.mode == FetchMode.Full;
  }

  /**
   * Creates the set even when the table has no alias, so after any call the set is non-null,
   * though it may be empty.
   */
  public void addAlias(SqlTable table)
  {
    if (aliases == null)
    {
      aliases = new HashSet<String>();
    }
    String alias = table.getAlias();
    if (alias != null)
    {
      aliases.add(alias.toLowerCase());
    }
  }

  /**
   * Both sides are lower-cased, so case is ignored: an earlier alias "T1" makes a table aliased
   * "t1" match. A table without an alias never matches.
   */
  public boolean hasAlias(SqlTable table)
  {
    return aliases != null && table.getAlias() != null && aliases.contains(table.getAlias().toLowerCase());
  }
}
