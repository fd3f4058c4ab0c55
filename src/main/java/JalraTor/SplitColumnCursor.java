package JalraTor;

import cdata.sql.IResultSet;
import cdata.sql.SqlColumn;
import cdata.sql.SqlColumnDefinition;
import cdata.sql.SqlCrossApply;

import java.util.ArrayList;

/**
 * Reads the rows of STRING_SPLIT: one row for each part of the source column's value, split on
 * the separator given as the second argument (a comma when there is none). Its single column
 * holds the part.
 */
class SplitColumnCursor implements DataAccess {

	private IResultSet resultSet;
	private int columnIndex;
	private SqlCrossApply crossApply;

	private boolean loaded;
	private ArrayList<String> parts = new ArrayList<String>();
	private int cursor = -1;

	public SplitColumnCursor(IResultSet resultSet, int columnIndex, SqlCrossApply crossApply)
	{
		this.resultSet = resultSet;
		this.columnIndex = columnIndex;
		this.crossApply = crossApply;
	}

	@Override
	public void reset(boolean reload) throws Exception
	{
		if (reload)
			loaded = false;
		cursor = -1;
	}

	@Override
	public boolean next() throws Exception
	{
		if (!loaded)
			load();
		++cursor;
		return cursor < parts.size();
	}

	@Override
	public String getValue(String columnName) throws Exception
	{
		if (cursor < 0 || cursor >= parts.size())
			return null;
		return parts.get(cursor);
	}

	@Override
	public SqlColumnDefinition getColumnDefinition(SqlColumn column) {
		return crossApply.getColumnDef(column);
	}

	@Override
	public boolean matches(SqlCrossApply crossApply) {
		return this.crossApply == crossApply;
	}

	private void load() throws Exception
	{
		loaded = true;
		parts.clear();
		Object value = resultSet.getValue(columnIndex);
		if (value == null)
			return;
		String text = value.toString();
		String separator = CrossApplyUtil.getRootPath(crossApply);
		if (StringUtils3.isNullOrEmpty(separator))
			separator = ",";
		int start = 0;
		int found;
		while ((found = text.indexOf(separator, start)) >= 0)
		{
			parts.add(text.substring(start, found));
			start = found + separator.length();
		}
		parts.add(text.substring(start));
	}
}
