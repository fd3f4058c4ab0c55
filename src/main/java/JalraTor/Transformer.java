package JalraTor;

/**
 * A step that runs against an ExecutionSession and may fail with ConnectorException.
 */
public interface Transformer
{
	/**
	 * Text describing the step.
	 */
	String getDescription();
	void execute(ExecutionSession context) throws ConnectorException;
}
