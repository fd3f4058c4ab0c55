package JalraTor;

/**
 * A step that runs against an OperationContext and may fail with ConnectorException.
 */
public interface Transformer
{
	/**
	 * Text describing the step.
	 */
	String getDescription();
	void execute(OperationContext context) throws ConnectorException;
}
