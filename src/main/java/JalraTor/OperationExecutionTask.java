/*
 * Runs one operation, given either as a Transformer or as a name that resolves to a script, and
 * gathers the rows it emits so fetchList can return them. execute must run before fetchList, and
 * close drops the gathered rows.
 */
package JalraTor;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

class OperationExecutionTask extends AbstractDataSource
{
	private ResultCollector2 collector = null;

	public OperationExecutionTask(ProcedureRunner procedureRunner, OperationContext operationContext, Object sourceObject, Hashtable properties)
	{
		super(procedureRunner, operationContext, sourceObject, properties);
	}

	@Override
	public void execute() throws Exception
	{
		PropertyEntry script = null;
		if (source instanceof String)
		{
			// A name that does not resolve leaves script null, and execute then runs nothing.
			script = config.resolveObject((String) source);
		}
		if (script != null || source instanceof Transformer)
		{
			// The listener is registered before the run starts, so rows emitted during the run are
			// collected.
			collector = new ResultCollector2();
			((ExecutionContext2) schema).getSettings().addListener(new CollectingListener(collector));
		}
		if (source instanceof Transformer)
		{
			config.runCommand(schema, (Transformer) source, properties);
		}
		else if (script != null)
		{
			config.runScript(schema, script, properties);
		}
	}

	@Override
	public void close()
	{
		// After close, fetchList returns an empty list.
		collector = null;
	}

	@Override
	public List<ResultRow> fetchList() throws Exception
	{
		// When execute found nothing to run, this returns an empty list, never null.
		List items = null;
		if (collector != null)
		{
			items = collector.getResults();
		}
		if (items == null)
		{
			return new ArrayList<ResultRow>();
		}
		else
		{
			return items;
		}
	}
}
