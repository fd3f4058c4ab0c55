/*
 * Lists operations as output records. execute loads a ModuleRegistry, walks its operations once
 * per class name, filters them by mask and connector, and calls writeOperation for each one that
 * passes. writeOperation instantiates the operation class, parses its getDescription markup into
 * an Operation and puts rsb values on the session. getDescription returns the markup that declares
 * this lister's inputs and outputs.
 */
package JalraTor;

import java.util.Hashtable;

/**
 * Lists the operations known to a ModuleRegistry, filtered by mask and connector, writing one
 * output record per operation.
 */
public class OperationsLister implements Transformer
{
	@Override
	public String getDescription()
	{
		return "<rsb:info desc='Lists the operations available to the engine or in the specified assembly.' " +
					"treatas='list'>" +
				"<ns prefix='rsb' name='http://www.vendor.example/ns?RsbOps/v2/'/>" +
				"<input name=mask desc='To select the operations listed based on name.' " +
					"default='*' />" +
				"<input name=connector desc='To select the operations listed based on connector.' " +
					"default='*' />" +
				"<input name=assembly desc='The name of the assembly to probe for operations.'/>" +
				"<input name=connector_info desc='The complete info of a connector.' " +
                    "style='multi-line'/>" +
				"<input name=listinfo desc='To optionally list the entire info of the operation.' " +
					"default='false' " +
                    "value='false, true'/>" +
				"<output name=rsb:name desc='The name of the operation.'/>" +
				"<output name=rsb:description desc='Brief description of what the operation does.'/>" +
				"<output name=rsb:shortName desc='The alias of the operation.'/>" +
				"<output name=rsb:connector desc='The name of the connector.'/>" +
				"<output name=rsb:library desc='The library that contains this operation.'/>"+
				"<output name=rsb:info desc='Info of the operation.'/>" +
			"</rsb:info>";
	}

	@Override
	public void execute(OperationContext session) throws ConnectorException
	{
		RequestContext ctxt = ((ExecutionContext2)session).getRequestContext();
		
		String mask = session.getStringValue("mask");
		String connector = session.getStringValue("connector");
		session.getStringValue("assembly");
		session.getStringValue("connector_info");
		// listsource is turned on by the presence of any value, so even "false" enables it, while
		// listinfo is parsed as a boolean.
		boolean listSource = session.getStringValue("listsource") != null; 
		boolean listInfo = ValueParser.parseBoolean(session.getStringValue("listinfo"));

		// Used as a set of class names already seen, so each class is considered once, at its
		// first position in the registry's order, whether or not it then passes the filters.
		Hashtable  h = new Hashtable ();
		// Load a component registry to list the operations for us.
		ModuleRegistry reg = new ModuleRegistry();
		reg.loadComponents( ctxt, true );
		ModuleInfo [] ops = reg.getOperations();

		for (int i = 0; i < ops.length; i++)
		{
			String name = ops[i].getSimpleName();
			String className = ops[i].getClassName();
			
			if (h.containsKey(className))
				// Seen this one.
				continue;
			else
				// Haven't seen it.
				h.put(className, "");
			
			// An operation passes the mask if the mask matches either its class name or its
			// qualified name.
			if (!StringUtils3.matches(mask, ops[i].getClassName()) &&
				!StringUtils3.matches(mask, ops[i].getQualifiedName()))
				continue;

			// The connector either pattern-matches the simple name or, ignoring case, equals the
			// fixed prefix, a dot and the connector, optionally followed by "ops". For connector
			// "File", a simple name equal to that prefix plus ".fileops" in any case is accepted.
			if (StringUtils3.matches(connector, name) || 
				// Check for the prefixed name, with or without a trailing 'ops'
				(name.toLowerCase().equals("rssbus."+connector.toLowerCase()) || name.toLowerCase().equals("rssbus."+connector.toLowerCase()+"ops"))
				)
			{
				writeOperation(session, ops[i], listSource, listInfo);
			}
		}
	}
	
	private void writeOperation(OperationContext session, ModuleInfo op, boolean listSource, boolean listInfo) throws ConnectorException
	{
		// rsb:info and rsb:source are put only conditionally below, and this removal runs before
		// each operation's values are written.
		session.removeKey("rsb");

		Transformer b = null;
		try
		{
			// The class must load and yield a Transformer from ExtensionLoader. Any failure,
			// including a missing class or a wrong type, ends the whole listing with
			// cannot_instantiate.
			b = (Transformer) ExtensionLoader.instantiate(Class.forName(op.getClassName()));
		} catch (Exception e)
		{
			throw new ConnectorException("cannot_instantiate", "Unable to instantiate "+op.getClassName());
		}
			
		Operation operation = new Operation(null, op.getClassName());
		// The description is taken from the instance's own getDescription markup, not from the
		// registry entry.
		operation.parseInfo(b.getDescription());

		session.putString("rsb:name", op.getClassName());
		session.putString("rsb:shortname", op.getQualifiedName());
		session.putString("rsb:description", operation.description);
		session.putString("rsb:connector", op.getSimpleName());
		session.putString("rsb:library", op.getMemberName());

		if (listInfo)
			session.putString("rsb:info", FormatterUtils.getName(operation));
		if (listSource)
			session.putString("rsb:source", operation.source);
		
		// Also records the description under a key built from the qualified name.
		session.setString("Operation: " + op.getQualifiedName(), operation.description);
	}
}
