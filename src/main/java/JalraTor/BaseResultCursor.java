/*
 * Walks the entries that a cross apply draws from one column's text of the current outer row, and
 * serves them through next() and getValue(). The first next() reads the column and passes its text
 * to the subclass's parseValue. Each later step raises a position, and matchesRow asks the
 * subclass whether an entry exists there. When several of an entry's columns share a name with a
 * cross-apply column definition, per-name counters step through every combination of their indexes
 * before the position moves on. reset(true) drops the loaded state, so the next next() reads the
 * column again.
 */
package JalraTor;

import cdata.sql.IResultSet;
import cdata.sql.SqlCollection;
import cdata.sql.SqlColumn;
import cdata.sql.SqlColumnDefinition;
import cdata.sql.SqlCrossApply;

import java.util.Hashtable;
import java.util.Iterator;

abstract class BaseResultCursor implements DataAccess
{
	private IResultSet resultSet;

	private SqlCrossApply crossApply;

	/**
	 * The index handed to matchesRow: loadValue sets it to 0 and advanceCounter raises it before
	 * the first match, so the first entry tried is 1.
	 */
	private int position;

	private String baseName;

	private int columnIndex;

	private boolean started;

	private boolean exhausted;

	private boolean repeating;

	private boolean emptyPending;

	private SqlCollection<SqlColumnDefinition> columnDefinitions;

	private Hashtable<String, int[]> occurrences;

	/**
	 * One int[]{current, count} per matched name, the same arrays that occurrences holds; current
	 * runs from 1 to count, and null means no combination is in progress.
	 */
	private Object[] counters;

	protected BaseResultCursor(IResultSet result, int column, SqlCrossApply apply) throws Exception
	{
		occurrences = new Hashtable<String, int[]>();
		resultSet = result;
		columnIndex = column;
		baseName = normalizeName(CrossApplyUtil.getRootPath(apply));
		crossApply = apply;
		started = false;
		columnDefinitions = apply.getColumnDefinitions();
	}

	// Steps the duplicate-column counters like an odometer; true means move on to the next position.
	private boolean advanceCounter(int index)
	{
		if (counters == null) {
			position++;
			return true;
		}
		// The carry ran past the last counter, so every combination at this position is used: a
		// non-repeating value ends the cursor, and a repeating one moves to the next position.
		if (index >= counters.length) {
			counters = null;
			if (!repeating) {
				exhausted = true;
				return false;
			}
			position++;
			return true;
		}
		int[] counter = (int[])counters[index];
		int limit = counter[1];
		int value = counter[0];
		// With counts 2 and 3, successive calls give (1,1), (2,1), (1,2), (2,2), (1,3), (2,3), six
		// combinations in all, before the carry runs past the end.
		if (++value <= limit) {
			counter[0] = value;
			return false;
		}
		counter[0] = 1;
		index++;
		return advanceCounter(index);
	}

	private boolean loadValue() throws Exception
	{
		if (columnIndex < 0) {
			return false;
		}
		position = 0;
		started = true;
		String value = (String)resultSet.getValue(columnIndex);
		// An empty value parses to nothing, but emptyPending lets advanceRow return true once when
		// matchesRow finds no entry at position 1.
		if (StringUtils3.isNullOrEmpty(value)) {
			emptyPending = true;
			return true;
		}
		boolean[] parsed = parseValue(value, baseName);
		repeating = parsed[0];
		emptyPending = parsed[1];
		return true;
	}

	private void buildOccurrences()
	{
		// Counts, per lower-case name, the current entry's columns that match a cross-apply column
		// definition; each counter starts at {1,0}.
		occurrences.clear();
		int count = countColumns();
		for (int i = 0; i < count; i++) {
			String s = columnNameAt(i).toLowerCase();
			if (s != null) {
			    s = s.toLowerCase();
			}
			int matched = 0;
			Iterator iterator = columnDefinitions.iterator();
			while (iterator.hasNext()) {
				SqlColumnDefinition definition = (SqlColumnDefinition)iterator.next();
				if (StringUtils3.equalsIgnoreCase(definition.ColumnName, s)) {
					matched = 1;
					break;
				}
			}
			if (matched != 0) {
				int[] counter = occurrences.containsKey(s) ? occurrences.get(s) : new int[] {
						1, 0 };
				counter[1]++;
				occurrences.put(s, counter);
			}
		}
		counters = new Object[occurrences.size()];
		int index = 0;
		for (String s : occurrences.keySet()) {
			int[] counter = occurrences.get(s);
			counters[index] = counter;
			index++;
		}
	}

	protected String formatName(String name, int index, boolean indexed)
	{
		return indexed ? name + "[" + index + "]" : name;
	}

	private boolean advanceRow()
	{
		// A false result means another combination at the same position, unless advanceCounter has
		// set exhausted.
		if (!advanceCounter(0)) {
			return !exhausted;
		}
		try {
			if (!hasMatch()) {
				if (!emptyPending) {
					return false;
				}
				emptyPending = false;
				return true;
			}
			buildOccurrences();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	private int countColumns()
	{
		return getColumnCount();
	}

	private String columnNameAt(int index)
	{
		return getColumnName(index);
	}

	private String readColumn(String name) throws Exception
	{
		return readColumnValue(name);
	}

	private boolean hasMatch()
	{
		return matchesRow(baseName, position);
	}

	protected abstract String normalizeName(String name);

	protected abstract boolean[] parseValue(String value, String name);

	protected abstract void resetSource(boolean reset) throws Exception;

	protected abstract String readColumnValue(String name) throws Exception;

	protected abstract boolean matchesRow(String name, int position);

	protected abstract int getColumnCount();

	protected abstract String getColumnName(int index);

	protected String lookupColumn(String name)
	{
		try {
			String s = name;
			if (name != null) {
			    name = name.toLowerCase();
			}
			if (occurrences.containsKey(name)) {
				int[] counter = occurrences.get(name);
				// A name counted more than once is read as name[current], for example addr[2]; any
				// other name is read as given.
				if (counter[1] > 1) {
					s = formatName(name, counter[0], true);
				}
			}
			return readColumn(s);
		} catch (Exception e) {
			return null;
		} finally {
			hasMatch();
		}
	}

	@Override
	public void reset(boolean reset) throws Exception
	{
		if (reset) {
			started = false;
			occurrences.clear();
			counters = null;
		}
		exhausted = false;
		position = 0;
		resetSource(reset);
	}

	@Override
	public boolean next() throws Exception
	{
		if (exhausted) {
			return false;
		}
		if (!started) {
			if (!loadValue()) {
				return false;
			}
		}
		return advanceRow();
	}

	public boolean isDone() throws Exception
	{
		return false;
	}

	@Override
	public String getValue(String columnName)
	{
		return lookupColumn(columnName);
	}

	@Override
	public SqlColumnDefinition getColumnDefinition(SqlColumn column)
	{
		return crossApply.getColumnDef(column);
	}

	@Override
	public boolean matches(SqlCrossApply apply)
	{
		// Compares by identity, not by equality.
		return crossApply == apply;
	}
}
