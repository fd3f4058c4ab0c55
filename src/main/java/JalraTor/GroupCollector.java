/*
 * Collects string values into groups. addValue appends to the current group, and endGroup moves
 * that group into the list of groups.
 */
package JalraTor;

import java.util.Vector;

class GroupCollector implements ResultSink4
{
	private Vector<Vector> groups;
	private Vector current;
	
	@Override
	public void addValue(String value)
	{
		if(this.current == null)
			this.current = new Vector();
		
		this.current.add(value);
	}

	@Override
	public void endGroup()
	{
		if(this.groups == null)
			this.groups = new Vector<>();

		this.groups.add(current);
		// Clearing current makes the next addValue start a fresh group; calling endGroup with no
		// values in between adds a null group, and getGroups is null until endGroup has run once.
		current = null;
	}

	public Vector<Vector> getGroups() {
		return groups;
	}
}
