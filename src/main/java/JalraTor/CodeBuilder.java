package JalraTor;

/**
 * Writes a script out as Java source: each keyword becomes a call on its RSB keyword class.
 */
public class CodeBuilder extends SourceBuilder
{
	@Override
	public String languageName()
	{
		return "Java";
	}

	/**
	 * Append the construction of a keyword object, new className("name", args...). A string or
	 * template argument is written as a quoted string, a number or boolean as itself, null as null,
	 * and a value holder as the name of the variable it holds.
	 *
	 * @param className the keyword class to construct.
	 * @param name the keyword name, the first argument.
	 * @param args the remaining arguments.
	 * @return this source builder.
	 */
	public SourceBuilder appendNew(String className, String name, Object ... args)
	{
		append("new ").append(className).append("(");
		appendQuoted(name);
		for (int i = 0; args != null && i < args.length; i++)
		{
			append(", ");
			Object arg = args[i];
			if (arg == null)
				append("null");
			else if (arg instanceof Number || arg instanceof Boolean)
				append(arg.toString());
			else if (arg instanceof CodeVariable)
				append(((CodeVariable) arg).name);
			else
				appendQuoted(arg.toString());
		}
		return append(")");
	}

	/**
	 * Declare a new variable that holds a keyword object, className var = new className(...).
	 *
	 * @return the name of the declared variable.
	 * @throws ConnectorException
	 */
	public String declareNew(String className, String name, Object ... args)
		throws ConnectorException
	{
		String variable = newVariable(Character.toLowerCase(className.charAt(0)) + className.substring(1));
		append(className).append(" ").append(variable).append(" = ");
		appendNew(className, name, args);
		return variable;
	}
}
