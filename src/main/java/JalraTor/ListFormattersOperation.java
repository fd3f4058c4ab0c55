/*
 * Lists formatter modules as output items. execute fills a ModuleRegistry either from one library
 * jar or from all loaded components and passes each list chosen by the type input to
 * emitFormatters. For each distinct class name, emitFormatters instantiates the class, parses its
 * self-description into an Operation and writes the formatter's fields to the context before
 * closing the item with setString.
 */
package JalraTor;

import java.io.File;
import java.util.Hashtable;
import java.util.Vector;

public class ListFormattersOperation implements Transformer {
	private String operationType;

	@Override
	public String getDescription()
	{
		return "<rsb:info desc='Lists the formatters, and their usage information if available.'><ns prefix='rsb' name='http://www.vendor.example/ns?RsbOps/v2/'/><input name=assembly desc='The name of the assembly to probe for formatters.'/><input name=mask desc='The pattern to use to list formatters.' default='*'/><input name=type desc='The type of formatters to list.' values='attribute, item, feed, all' default='all'/><output name=rsb:name desc='The name of the formatter.'/><output name=rsb:shortname desc='An alias for the formatter if available.'/><output name=rsb:type desc='The type of the formatter.'/><output name=rsb:description desc='Brief description of what the formatter does.'/><output name=rsb:output desc='The output of the formatter.'/><output name=rsb:module desc='The module name of the formatter.'/><output name=rsb:library desc='The library that contains the formatter.'/><output name=rsb:input_name# desc='The name of the input parameter.'/><output name=rsb:input_desc# desc='A short description of the input parameter.'/><output name=rsb:input_required# desc='Whether the input parameter is required or not.'/></rsb:info>";
	}

	@Override
	public void execute(OperationContext es) throws ConnectorException {
		// Assumes the session is also an ExecutionContext2; otherwise the cast throws
		// ClassCastException.
		RequestContext rtCxt = ((ExecutionContext2) es).getRequestContext();

		es.getStringValue("mask");
		String assembly = es.getStringValue("assembly");
		operationType = es.getStringValue("type");

		ModuleRegistry registry = new ModuleRegistry();

		// A non-empty assembly limits the scan to that library's jar file; an empty or absent one
		// loads every registered component instead.
		if (assembly != null && assembly.length() != 0) {
			String assemblyFile = ModuleRegistry.getLibPath(rtCxt, assembly);
			registry.scanJar(new File(assemblyFile));
		} else {
			registry.loadComponents(rtCxt, true);
		}

		// Lists are emitted in the order attribute, item, feed; "all" emits all three, and a type
		// matching none of the four values emits nothing.
		if (operationType.equals("all") || operationType.equals("attribute"))
			emitFormatters(es, registry.getFormatters());

		if (operationType.equals("all") || operationType.equals("item"))
			emitFormatters(es, registry.getItemFormatters());

		if (operationType.equals("all") || operationType.equals("feed"))
			emitFormatters(es, registry.getFeedFormatters());
	}

	private void emitFormatters(OperationContext es, ModuleInfo[] opsDescs) throws ConnectorException {
		Hashtable<String, String> formatterSet = new Hashtable<String, String>();
		for (int i = 0; i < opsDescs.length; ++i) {
			String name = opsDescs[i].getClassName();
			if (formatterSet.containsKey(name))
				continue; // skip duplicated formatter names

			formatterSet.put(name, "");

			// A formatter that fails to load or has an unsupported kind aborts the whole listing
			// with a ConnectorException, not just this entry.
			String desc = getFormatterDescription(opsDescs[i]);
			Operation operation = new Operation(null, opsDescs[i].getClassName());
			operation.parseInfo(desc);

			es.putString("rsb:name", name);

			es.putString("rsb:shortname", opsDescs[i].getQualifiedName());
			es.putString("rsb:description", operation.description);
			es.putString("rsb:usage", operation.usage);

			// Only the first group is reported; when there are no groups, rsb:group is not
			// written.
			if (operation.groups.size() > 0)
				es.putString("rsb:group", (String) operation.groups.elementAt(0));

			es.putString("rsb:type", opsDescs[i].getKindName());

			Vector<ColumnDefinition> inputParams = operation.inputs;
			for (int ii = 0; ii < inputParams.size(); ++ii) {
				ColumnDefinition cd = inputParams.elementAt(ii);

				// Input fields are written by index, so the first input's name goes to slot 0 of
				// rsb:input_name, the second to slot 1, and so on.
				es.putStringAt("rsb:input_name", cd.name, ii);
				es.putStringAt("rsb:input_desc", cd.desc, ii);
				es.putStringAt("rsb:input_required", "" + cd.required, ii);
			}

			Vector<ColumnDefinition> outputParams = operation.outputs;
			for (int ii = 0; ii < outputParams.size(); ++ii) {
				ColumnDefinition cd = outputParams.elementAt(ii);
				es.putString("rsb:output", cd.desc);
			}

			es.putString("rsb:library", opsDescs[i].getMemberName());
			es.putString("rsb:module", opsDescs[i].getSimpleName());
			// An empty usage is replaced by "Formatter " plus the class name, for example
			// "Formatter a.b.C".
			if (operation.usage.length() <= 0)
				es.setString("Formatter " + name, (String) null);
			else es.setString(operation.usage, (String) null);
		}
	}

	private String getFormatterDescription(ModuleInfo od) throws ConnectorException {
		try {
			Object f = ExtensionLoader.instantiate(Class.forName(od.getClassName()));
			// The kind picks the cast: 2 calls describe, while 3 and 4 call getDescription. Any
			// failure to find, instantiate or cast the class, or inside those calls, becomes
			// "Could not load operation". A kind outside 2 to 4 falls through to "Invalid
			// formatter type".
			switch (od.getKind()) {
			case 2:
				return ((SqlNameMapper) f).describe();
			case 3:
				return ((ItemFormatter) f).getDescription();
			case 4:
				return ((ScalarFunction) f).getDescription();
			default:
				break;
			}
		} catch (Throwable t) {
			throw new ConnectorException("rsb:getinfo", "Could not load operation " + od.getClassName());
		}
		throw new ConnectorException("rsb:getinfo", "Invalid formatter type");
	}
}
