/*
 * Lists profile attributes with the connectors and operations that use them. execute loads every
 * _profile attribute into profiles, then calls rsbListOperations through bindFull with this object
 * as visitor. visit attaches each row's connector and short name to the entries named in its
 * rsb:source, putting names the profile lacks into sourceProfiles. Rows are then written in name
 * order, filtered by mask, from either map.
 */
package JalraTor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.Vector;

public class ProfileListProcedure implements Transformer, ElementVisitor {
	/**
	 * Both maps are instance state that execute never clears, so reusing an instance carries
	 * entries and usage lists over between runs.
	 */
	SortedMap<String, ProfileEntry> profiles = new TreeMap<String, ProfileEntry>();
	SortedMap<String, ProfileEntry> sourceProfiles = new TreeMap<String, ProfileEntry>();

	@Override
	public String getDescription() {
		return "<rsb:info desc='Shows the attributes held in the profile.'><ns prefix='rsb' name='http://www.rssbus.com/ns?RsbOps/v2/'/><input name=mask desc='The pattern to use to filter profile attributes.' default='*'/><input name=source desc='The profile to be listed.' values='set, missing' default='set'/><output name=name desc='The name of the profile attribute.'/><output name=value desc='The current value of the profile attribute.'/><output name=connector# desc='The connectors that use this profile entry.'/><output name=operation# desc='The operations that use this profile entry.'/></rsb:info>";
	}

	@Override
	public void execute(OperationContext script) throws ConnectorException {
		RequestContext context = ((ExecutionContext2) script).getRequestContext();
		String mask = script.getStringValue("mask");
		String source = script.getStringValue("source");

		//Pull the current profile attributes
		RowKey node = context.findItem("_profile");
		Vector v = node.getAttributeNames("*");
		for (int i = 0; i < v.size(); i++) {
			ProfileEntry e = new ProfileEntry();
			String name = (String) v.get(i);
			e.name = name;
			e.value = node.getValue(name);
			profiles.put(name, e);
		}

		//Check the operations for usage
		script.bindFull(
				"rsbListOperations?listsource=true",
				null,
				this,
				null);

		//Select the mode
		if (source.equals("missing"))
			profiles = new TreeMap(sourceProfiles);

		//Return the rows
		Iterator it = profiles.values().iterator();
		// TreeMap iteration gives rows sorted by attribute name; for source missing, profiles has
		// just been replaced by a copy of sourceProfiles.
		while (it.hasNext()) {
			ProfileEntry e = (ProfileEntry) it.next();
			if (!StringUtils3.matches(e.name, mask))
				continue;
			script.putString("name", e.name);
			script.putString("value", e.value);
			// Each recorded use becomes a repeated connector# or operation# value on the same row
			// before commit.
			for (int i = 0; i < e.connectors.size(); i++)
				script.putString("connector#", (String) e.connectors.get(i));
			for (int i = 0; i < e.operations.size(); i++)
				script.putString("operation#", (String) e.operations.get(i));
			script.commit();
		}
	}

	@Override
	public void visit(ResultRow row) throws ConnectorException {
		String source = row.getAttribute("rsb:source");
		if (source == null)
			return;
		Vector components = new Vector(Arrays.asList(StringUtils3.split(source, null)));
		for (int i = 0; i < components.size(); i++) {
			ProfileEntry e = profiles.get(
					(String) components.get(i));
			// Profile entries take precedence, so sourceProfiles holds only referenced names that
			// the profile lacks.
			if (e == null) {
				e = sourceProfiles.get(
					(String) components.get(i));
				if (e == null) {
					e = new ProfileEntry();
					sourceProfiles.put((String) components.get(i), e);
				}
			}
			e.name = (String) components.get(i);
			// Values are appended without deduplication, so a name listed twice in one source adds
			// two connector and operation values.
			e.connectors.add(row.getAttribute("rsb:connector"));
			e.operations.add(row.getAttribute("rsb:shortname"));
		}
	}

	class ProfileEntry {
		public ProfileEntry() { }
		public String name = "";
		public String value = "";
		public ArrayList connectors = new ArrayList();
		public ArrayList operations = new ArrayList();
	}
}
