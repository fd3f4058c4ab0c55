package cdata.sql;

/**
 * Drop constraint action.
 */
public class DropConstraintAction extends AlterTableAction {
	/**
	 * Name of the constraint.
	 */
	private final SqlTable constraintName;

	/**
	 * Ctor.
	 */
	public DropConstraintAction(SqlTable constraintName) {
		// Only the option is passed to the base, so this action carries no column collection of
		// its own.
		super(SqlAlterOptions.DROP_CONSTRAINT);

		// The constraint name is held as a SqlTable value.
		this.constraintName = constraintName;
	}

	/**
	 * Gets name of the constraint.
	 */
	public SqlTable getConstraintName() {
		return this.constraintName;
	}
}
