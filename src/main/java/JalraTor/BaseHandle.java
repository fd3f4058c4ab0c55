/*
 * Base for command results that keeps the connection context they came from; subclasses define
 * advance and position.
 */
package JalraTor;

abstract class BaseHandle implements CommandResult {

	protected final ConnectionContext3 source;

	protected BaseHandle(ConnectionContext3 source) {
		this.source = source;
	}

	@Override
	public abstract void advance() throws RuntimeException;

	@Override
	public abstract long position();

}
