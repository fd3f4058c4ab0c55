package cdata.sql;

import java.util.Arrays;

/**
 * A table reference of a FROM clause or a statement target: a named table, a nested query, a
 * nested join, a table-valued function or VALUES list, with its alias and the chain of joins that
 * follow it. Tables are immutable; the builders make changed copies.
 */
public class SqlTable implements ISqlElement, ISqlCloneable
{
	private String[] parts = new String[3];
	private String alias;
	private SqlJoin join;
	private SqlTable nestedJoin;
	private SqlQueryStatement query;
	private SqlTableValues tableValueFunction;
	private SqlCrossApply crossApply;
	private SqlPIVOT pivot;
	private boolean pseudoTable;

	private SqlTable()
	{
	}

	public static Builder createBuilder(String name)
	{
		return createBuilder(null, null, name);
	}

	public static Builder createBuilder(String catalog, String schema, String name)
	{
		Builder builder = new Builder();
		builder.table.parts = new String[] {catalog, schema, name};
		return builder;
	}

	public static Builder createNestedQueryBuilder(SqlQueryStatement query)
	{
		return createBuilder(null).setQuery(query);
	}

	public static Builder createNestedJoinBuilder(SqlTable nestedJoin)
	{
		return createBuilder(null).setNestedJoin(nestedJoin);
	}

	/**
	 * A table that names a derived row set, such as the alias of a PIVOT, rather than a source.
	 */
	public static SqlTable createPseudoTable(String name)
	{
		SqlTable table = createBuilder(name).build();
		table.pseudoTable = true;
		return table;
	}

	public String getCatalog()
	{
		return parts[0];
	}

	public String getSchema()
	{
		return parts[1];
	}

	public String getName()
	{
		return parts[2];
	}

	/**
	 * Catalog, schema and name, then any further leading qualifiers of a longer name; absent
	 * parts are null.
	 */
	public String[] getParts()
	{
		return parts.clone();
	}

	/**
	 * The alias, else the name; hasAlias tells whether an alias was written.
	 */
	public String getAlias()
	{
		return hasAlias() ? alias : getName();
	}

	public boolean hasAlias()
	{
		return alias != null && !alias.isEmpty();
	}

	/**
	 * The name the rest of the statement knows the table by: its alias, else its name.
	 */
	public String getValidName()
	{
		return hasAlias() ? alias : getName();
	}

	/**
	 * The dotted qualified name, such as catalog.schema.name, leaving out absent parts.
	 */
	public String getFullName()
	{
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < 3; i++) {
			if (parts[i] != null && !parts[i].isEmpty()) {
				if (sb.length() > 0)
					sb.append('.');
				sb.append(parts[i]);
			}
		}
		return sb.toString();
	}

	/**
	 * The qualified name with each part between the given quote characters, as in [dbo].[t].
	 */
	public String getFullName(char openQuote, char closeQuote)
	{
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < 3; i++) {
			if (parts[i] != null && !parts[i].isEmpty()) {
				if (sb.length() > 0)
					sb.append('.');
				sb.append(openQuote).append(parts[i]).append(closeQuote);
			}
		}
		return sb.toString();
	}

	public SqlJoin getJoin()
	{
		return join;
	}

	public boolean hasJoin()
	{
		return join != null;
	}

	public SqlTable getNestedJoin()
	{
		return nestedJoin;
	}

	public boolean isNestedJoinTable()
	{
		return nestedJoin != null;
	}

	public SqlQueryStatement getQuery()
	{
		return query;
	}

	public boolean isNestedQueryTable()
	{
		return query != null;
	}

	public SqlTableValues getTableValueFunction()
	{
		return tableValueFunction;
	}

	public boolean isFunctionValueTable()
	{
		return tableValueFunction != null;
	}

	public SqlCrossApply getCrossApply()
	{
		return crossApply;
	}

	public boolean hasCrossApply()
	{
		return crossApply != null;
	}

	public SqlPIVOT getPivot()
	{
		return pivot;
	}

	public boolean isPseudoTable()
	{
		return pseudoTable;
	}

	/**
	 * Whether the table is read from the data source: a plain named table.
	 */
	public boolean isSourceTable()
	{
		return query == null && nestedJoin == null && tableValueFunction == null && !pseudoTable
			&& getName() != null && !getName().isEmpty();
	}

	/**
	 * The table that a nested query or nested join finally reads from; a plain table is itself.
	 */
	public SqlTable resolve()
	{
		if (nestedJoin != null)
			return nestedJoin.resolve();
		if (query instanceof SqlSelectStatement && query.getTable() != null)
			return query.getTable().resolve();
		return this;
	}

	@Override
	public void accept(ISqlQueryVisitor visitor) throws Exception
	{
		visitor.visit(this);
	}

	@Override
	public Object clone()
	{
		SqlTable copy = new SqlTable();
		copy.parts = parts.clone();
		copy.alias = alias;
		copy.join = join == null ? null : (SqlJoin) join.clone();
		copy.nestedJoin = nestedJoin == null ? null : (SqlTable) nestedJoin.clone();
		copy.query = query == null ? null : (SqlQueryStatement) query.clone();
		copy.tableValueFunction = tableValueFunction;
		copy.crossApply = crossApply;
		copy.pivot = pivot;
		copy.pseudoTable = pseudoTable;
		return copy;
	}

	@Override
	public String toString()
	{
		return hasAlias() ? getFullName() + " " + alias : getFullName();
	}

	/**
	 * Collects the parts of a table; build hands out the table.
	 */
	public static final class Builder
	{
		private final SqlTable table;

		private Builder()
		{
			table = new SqlTable();
		}

		/**
		 * A builder that starts from a copy of source, so that a part can be changed on the copy.
		 */
		public Builder(SqlTable source)
		{
			table = (SqlTable) source.clone();
		}

		public Builder setParts(String[] parts)
		{
			table.parts = Arrays.copyOf(parts, Math.max(3, parts.length));
			return this;
		}

		public Builder setCatalog(String catalog)
		{
			table.parts[0] = catalog;
			return this;
		}

		public Builder setSchema(String schema)
		{
			table.parts[1] = schema;
			return this;
		}

		public Builder setAlias(String alias)
		{
			table.alias = alias;
			return this;
		}

		public Builder setJoin(SqlJoin join)
		{
			table.join = join;
			return this;
		}

		public Builder setNestedJoin(SqlTable nestedJoin)
		{
			table.nestedJoin = nestedJoin;
			return this;
		}

		public Builder setQuery(SqlQueryStatement query)
		{
			table.query = query;
			return this;
		}

		public Builder setTableValueFunction(SqlTableValues tableValueFunction)
		{
			table.tableValueFunction = tableValueFunction;
			return this;
		}

		public Builder setCrossApply(SqlCrossApply crossApply)
		{
			table.crossApply = crossApply;
			return this;
		}

		public Builder setPivot(SqlPIVOT pivot)
		{
			table.pivot = pivot;
			return this;
		}

		public SqlTable build()
		{
			SqlTable built = new SqlTable();
			built.parts = table.parts.clone();
			built.alias = table.alias;
			built.join = table.join;
			built.nestedJoin = table.nestedJoin;
			built.query = table.query;
			built.tableValueFunction = table.tableValueFunction;
			built.crossApply = table.crossApply;
			built.pivot = table.pivot;
			built.pseudoTable = table.pseudoTable;
			return built;
		}
	}
}
