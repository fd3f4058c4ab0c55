/*
 * A table constraint built from a type and columns, handed straight to its parent.
 */
package cdata.sql;

public class UniqueConstraint extends TableConstraint
{
  public UniqueConstraint(final TableConstraintType type, final SqlCollection<SqlColumn> columns)
  {
    super(type, columns);
  }
}
