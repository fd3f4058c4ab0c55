/*
 * Base for readers that bind a schema context, a source object and a property table to a runner,
 * and turn the source into a Transformer; subclasses supply execute and fetchList.
 */
package JalraTor;

import java.util.Hashtable;
import java.util.List;

/**
 * Represents a data source that can be configured for reading.
 */
abstract class AbstractDataSource implements ErrorHandler {
	protected OperationContext schema;
	protected Object source;
	protected Hashtable properties;
	protected ProcedureRunner config;
	protected ConnectionContext connection;

	protected AbstractDataSource(ProcedureRunner config, OperationContext schema, Object source, Hashtable properties) {
		this.schema = schema;
		this.source = source;
		this.properties = properties;
		this.config = config;
		// The runner must be non-null here; getConnection returns the connection settings taken at
		// construction.
		this.connection = this.config.getConnectionSettings();
	}

	@Override
	public abstract void execute() throws Exception;

	@Override
	public abstract List<ResultRow> fetchList() throws Exception;

	public ConnectionContext getConnection() {
		return connection;
	}

	/**
	 * A String source is used as a key into DataAccessProvider.nullClassRegistry and instantiated
	 * through ExtensionLoader. A Transformer source is returned as is. Any other source, an
	 * unregistered name or an absent registry yields null.
	 */
	protected Transformer resolveSource() throws Exception {
		Transformer n = null;
		if (source instanceof String) {
			if (null != DataAccessProvider.nullClassRegistry && DataAccessProvider.nullClassRegistry.containsKey((String) source)) {
				n = (Transformer) ExtensionLoader.instantiate(DataAccessProvider.nullClassRegistry.get((String) source));
			}
		} else if (source instanceof Transformer) {
			n = (Transformer) source;
		}

		return n;
	}
	
}
