/*
 * Replaces * and table.* entries in the select list of a parsed SQL statement with explicit
 * columns. visit() expands each side of a union separately, hands the statement to a
 * NestedQueryVisitor first, then rebuilds the column list of an asterisk query, passing each
 * wildcard to expandWildcard. A wildcard is expanded from a nested query's column aliases or, when
 * metadata use is on, from table column metadata minus pseudo columns; otherwise it stays as
 * written. WITH clause names are kept in a field so that wildcards on them are left alone.
 */
package JalraTor;

import cdata.sql.ColumnInfo;
import cdata.sql.IDataMetadata;
import cdata.sql.ISqlElement;
import cdata.sql.ISqlElementComparable;
import cdata.sql.ITableMatch;
import cdata.sql.SqlCollection;
import cdata.sql.SqlColumn;
import cdata.sql.SqlCommonTableExpression;
import cdata.sql.SqlGeneralColumn;
import cdata.sql.SqlSelectStatement;
import cdata.sql.SqlSelectUnionStatement;
import cdata.sql.SqlStatement;
import cdata.sql.SqlTable;
import cdata.sql.SqlUtilities;
import cdata.sql.SqlWildcardColumn;

import java.util.HashMap;
import java.util.List;

final class WildcardColumnExpander extends MetadataVisitor
{
	/**
	 * Set from the constructor's third argument, and false with the two-argument constructor; it
	 * enables metadata lookups for source tables.
	 */
	private final boolean useMetadata;
	private static final ITableMatch tableMatcher = new TableMatchFilter(false);
	/**
	 * WITH clauses of the most recent visited statement that had any; not cleared between visits.
	 */
	private SqlCollection<SqlCommonTableExpression> withClauses;

	public WildcardColumnExpander(MetadataVisitor outer, List<Exception> errors)
	{
		this(outer, errors, false);
	}

	public WildcardColumnExpander(MetadataVisitor outer, List<Exception> errors, boolean pseudocolumns)
	{
		super(outer, errors);

		this.useMetadata = pseudocolumns;
	}

	private void expandWildcard(SqlWildcardColumn c, SqlCollection<SqlColumn> dst, IDataMetadata metaData, SqlCollection<SqlTable> allTables) throws Exception
	{
		// A wildcard with no table adds nothing to dst, so it disappears from the output list.
		if (c.getTable() == null)
		{
			// can't resolve the catalog, schema, nor table
			return;
		}

		if (c.getTable().isNestedQueryTable() && !c.getTable().getQuery().isAsteriskQuery())
		{
			// nested query with explicit columns: expand to the column aliases of the nested query
			SqlCollection<SqlColumn> source = c.getTable().getQuery().getColumns();

			// check for duplicate fields
			SqlCollection<SqlColumn> duplicate = new SqlCollection<SqlColumn>();
			SqlUtilities.fetchElement(source, duplicate, new ColumnDeduplicator<SqlColumn>());
			// Any alias seen twice stops the expansion with an ambiguity error naming the first
			// duplicate found.
			if (duplicate.size() > 0)
			{
				throw ErrorFactory4.createException("Column Ambiguous Exception", "Column '{0}' is ambiguous.", new Object[] { duplicate.get(0).getAlias() });
			}

			for (int column_idx = 0; column_idx < source.size(); ++column_idx)
			{
				SqlColumn nestedCol = source.get(column_idx);
				// New columns refer to the nested query table by alias: q.* over (SELECT a AS x, b
				// AS y) q becomes q.x, q.y.
				dst.add(new SqlGeneralColumn(c.getTable(), nestedCol.getAlias()));
			}
		}
		else if (c.getTable().isSourceTable() && metaData != null && useMetadata)
		{
			SqlTable table = c.getTable();

			// prefer final table reference object

			for (int table_idx = 0; allTables != null && table_idx < allTables.size(); ++table_idx)
			{

				SqlTable candidate = allTables.get(table_idx);

				// Aliases are compared ignoring case. The first match supplies the catalog, schema
				// and name for the metadata lookup, while the new columns still point at the
				// wildcard's own table.
				if (StringUtils3.equalsIgnoreCase(table.getAlias(), candidate.getAlias()))
				{
					table = candidate;
					break;
				}
			}

			ColumnInfo[] cols = metaData.getColumnMetadata(table.getCatalog(), table.getSchema(), table.getName());

			for (int metacol_idx = 0; metacol_idx < cols.length; ++metacol_idx)
			{
				// filter out all pseudo columns
				if (!StringUtils3.toBoolean(cols[metacol_idx].getExtraInfo("IsPseudoColumn"), false))
				{
					SqlGeneralColumn col = new SqlGeneralColumn(c.getTable(), cols[metacol_idx].getColumnName());
					dst.add(col);
				}
			}
		}
		else
		{
			// not a nested query or available table.
			dst.add(c);
		}
	}

	@Override
	public void visit(final SqlStatement s, final IDataMetadata metaData) throws Exception
	{
		// Each side of a union is expanded separately, and the union itself has no select list to
		// rewrite.
		if (s instanceof SqlSelectUnionStatement)
		{
			visit(((SqlSelectUnionStatement)s).getLeft(), metaData);
			visit(((SqlSelectUnionStatement)s).getRight(), metaData);
			return;
		}
		else
		{
			if (s.getWithClause() != null && s.getWithClause().size() > 0)
			{
				// save off with clause names for later reference
				withClauses = s.getWithClause();
			}

			// handle all nested queries to do the asterisk expansion if required
			s.accept(new NestedQueryVisitor(this, errors, metaData));
		}

		SqlSelectStatement select = (SqlSelectStatement)s;

		// Pivoted tables and queries without an asterisk keep their columns unchanged after the
		// nested pass.
		if (s.getTable() != null && s.getTable().getPivot() != null)
		{
			return;
		}
		else if (!select.isAsteriskQuery())
		{
			return;
		}

		// Tables are fetched up front only when metadata use is on; otherwise they are fetched
		// only if a bare * needs them.
		SqlCollection<SqlTable> allTables = null;
		if (useMetadata)
		{
			allTables = SqlUtilities.getTables(s, tableMatcher);
		}
		SqlCollection<SqlColumn> allColumns = s.getColumns();
		SqlCollection<SqlColumn> newColumns = new SqlCollection<SqlColumn>();
		int num_columns = allColumns.size();
		int column_idx = 0;

		// A new list is built in order, replacing each wildcard in place: for SELECT a, * FROM t1,
		// t2, the result is a, then t1's columns, then t2's.
		while (column_idx < num_columns)
		{
			SqlColumn col = allColumns.get(column_idx);

			if (!(col instanceof SqlWildcardColumn))
			{
				// not wildcard, add column
				++column_idx;
				newColumns.add(col);
			}
			else
			{
				// wildcard: either table or global

				if (col.getTable() == null)
				{
					if (null == allTables)
					{
						allTables = SqlUtilities.getTables(s, tableMatcher);
					}

					// global wildcard - expand the wildcard of every table
					if (allTables.size() == 0)
					{
						newColumns.add(col);
					}

					for (int table_idx = 0; table_idx < allTables.size(); ++table_idx)
					{
						SqlTable srcTable = allTables.get(table_idx);
						SqlWildcardColumn newCol = new SqlWildcardColumn(srcTable);
						// Passing null skips the alias search, since srcTable already comes from
						// the table list.
						expandWildcard(newCol, newColumns, metaData, null);
					}
					++column_idx;
				}
				else
				{
					// A wildcard on a WITH clause name is kept unexpanded.
					if (isWithClauseName(col.getTableName()))
					{
						++column_idx;
						newColumns.add(col);
						continue;
					}

					// table wildcard: expand the columns of the table
					expandWildcard((SqlWildcardColumn)col, newColumns, metaData, allTables);

					++column_idx;
				}
			}
		}

		select.setColumns(newColumns);
	}

	/**
	 * Check if the name refers to a with clause.
	 *
	 * @param tableName
	 * @return
	 */
	private boolean isWithClauseName(final String tableName)
	{
		// the catalog and schema are ignored, the with clause(table) name is compared directly with
		// the passed in name
		if (withClauses == null || withClauses.size() == 0 || StringUtils3.isNullOrEmpty(tableName))
		{
			return false;
		}

		for (int i = 0; i < withClauses.size(); i++)
		{
			if (StringUtils3.equalsIgnoreCase(tableName, withClauses.get(i).getName()))
			{
				return true;
			}
		}

		return false;
	}

	/**
	 * Comparator passed to SqlUtilities.fetchElement: checkDuplicate returns 0 for the second and
	 * later columns whose alias was already seen, and -1 otherwise, recording first sightings in a
	 * case-sensitive map. That state lives in the instance, so each check uses a new one.
	 */
	class ColumnDeduplicator<T extends SqlColumn> implements ISqlElementComparable
	{
		private HashMap<String, String> seenAliases;

		public int checkDuplicate(T col)
		{
			if (null == col)
			{
				return -1;
			}

			// Columns without an alias are never counted as duplicates.
			if (null == col.getAlias())
			{
				return -1;
			}

			if (seenAliases.containsKey(col.getAlias()))
			{
				return 0;
			}
			else
			{
				seenAliases.put(col.getAlias(), col.getAlias());
			}

			return -1;
		}

		@Override
		public int compareTo(ISqlElement e1)
		{
			@SuppressWarnings("unchecked")
			T col = (T)e1;
			return checkDuplicate(col);
		}

		public ColumnDeduplicator()
		{
			this.seenAliases = new HashMap<String, String>();
		}
	}
}
