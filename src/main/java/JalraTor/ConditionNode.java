package JalraTor;

/**
 * A node that is an argument or operand of another node, such as the argument of an aggregate
 * or of a window function.
 */
public interface ConditionNode extends Condition {

	/**
	 * The node's value for the row over the window it is evaluated in.
	 */
	Value getOverValue(ValueList row) throws Exception;
}
