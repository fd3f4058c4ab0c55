package cdata.sql;

/**
 * ADD [CONSTRAINT name] PRIMARY KEY | UNIQUE | CHECK ...
 */
public class AddConstraintAction extends AlterTableAction
{
	private final SqlTable constraintName;
	private final TableConstraint constraint;

	public AddConstraintAction(SqlTable constraintName, TableConstraint constraint)
	{
		super(SqlAlterOptions.ADD_CONSTRAINT);
		this.constraintName = constraintName;
		this.constraint = constraint;
	}

	public AddConstraintAction(TableConstraint constraint)
	{
		this(null, constraint);
	}

	public SqlTable getConstraintName()
	{
		return constraintName;
	}

	public TableConstraint getConstraint()
	{
		return constraint;
	}
}
