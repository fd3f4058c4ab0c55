package JalraTor;

/**
 * Takes the rows of a recursive query that it reads from.
 */
public interface VariableHolder {
	void setVariable(Variable handler);
}
