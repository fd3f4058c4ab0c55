package JalraTor;

/**
 * One input parameter of a ProcedureInfo: its name, allowed values (comma-separated), default,
 * description, data type and flags.
 */
class ProcedureParameter {
	String name;
	String values;
	String defaultValue;
	String description;
	boolean required;
	String dataType;
	boolean streamable;
}
