package JalraTor;

/**
 * A variable of the generated code, written out by its name where a value is expected.
 */
public class CodeVariable {
	public String name;
}
