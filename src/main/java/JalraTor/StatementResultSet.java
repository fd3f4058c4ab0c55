/*
 * Wraps a raw result set (field a) and exposes the columns of a SqlStatement over it. The optional
 * setters must come before prepare, and prepare must come before any read. Prepare creates a
 * default SqlEvalContext and SqlFormulaBuilder when none were set, builds a ColumnInfo and
 * possibly an IFormula for each statement column, then maps each column to a raw column index. A
 * read either passes through to that raw column or evaluates the formula against the context,
 * whose row state is cleared on every cursor move. rowIndex follows the raw cursor and is what
 * size2 reports.
 */
package JalraTor;

import cdata.sql.ColumnInfo;
import cdata.sql.IFormula;
import cdata.sql.IFunction;
import cdata.sql.IResultSet;
import cdata.sql.InfoUtilities;
import cdata.sql.MetaInfo;
import cdata.sql.ResultDataType;
import cdata.sql.SqlCollection;
import cdata.sql.SqlColumn;
import cdata.sql.SqlConstantColumn;
import cdata.sql.SqlFormulaColumn;
import cdata.sql.SqlGeneralColumn;
import cdata.sql.SqlOperationColumn;
import cdata.sql.SqlStatement;
import cdata.sql.SqlTable;
import cdata.sql.UnsignedDataTypes;

import java.util.HashMap;

/**
 * This ResultSet wrapper applies a statement to a raw ResultSet instance.
 */
class StatementResultSet extends PagedResultSetBase implements ColumnAccess, SizedResource
{
	private SqlStatement statement;
	private SqlTable table;
	/**
	 * Statement columns in select order; position i here matches columns[i], formulas[i] and
	 * columnMap[i].
	 */
	private SqlCollection<SqlColumn> columns2;
	/**
	 * For each statement column, the raw column index, or -1 when the value comes from a formula
	 * or no raw column matched.
	 */
	private ColumnSlot[] columnMap;
	private IFormula[] formulas;
	private SqlEvalContext context;
	private SqlFormulaBuilder formulaBuilder;
	private ColumnInfoProvider columnResolver;
	/**
	 * When true, plain columns are looked up in the raw metadata by alias instead of by name.
	 */
	private boolean useAliases;

	/**
	 * Starts at -1, before the first row. next increments it, previous decrements it and absolute
	 * sets it to the requested row, each only when the raw cursor moved.
	 */
	private int rowIndex;

	public StatementResultSet(ExtendedDataConnection cxnProperties, SqlStatement statement, IResultSet rawResultSet)
	{
		super(cxnProperties, rawResultSet);
		this.statement = statement;
		// A null statement leaves table and columns2 null, which prepare turns into zero columns.
		if (this.statement != null)
		{
			this.table = this.statement.getTable();
			this.columns2 = this.statement.getColumns();
		}
		this.useAliases = false;

		rowIndex = -1;
	}

	public void setFormulaBuilder(SqlFormulaBuilder formulaBuilder)
	{
		this.formulaBuilder = formulaBuilder;
	}

	public void setColumnResolver(ColumnInfoProvider columnResolver)
	{
		this.columnResolver = columnResolver;
	}

	public void setContext(SqlEvalContext context)
	{
		this.context = context;
	}

	public void setUseAliases(boolean value)
	{
		this.useAliases = value;
	}

	public void prepare() throws Exception
	{
		// A context given through setContext is kept; otherwise one is built from the connection,
		// the statement and the raw metadata.
		if (context == null)
			context = new SqlEvalContext(this.connection, this.statement, this.a.getMetadata());

		context.setRowContext(this);

		if (formulaBuilder == null)
			formulaBuilder = new SqlFormulaBuilder();

		// Order matters here, because buildColumnMap tests formulas[i], which buildColumnInfos
		// fills. columnResolver must be set before this call whenever a column has no formula.
		buildColumnInfos(columns2);
		buildColumnMap();
	}

	@Override
	public int size2()
	{
		return rowIndex;
	}

	@Override
	public boolean previous() throws Exception
	{
		if (closed)
			return false;

		try
		{
			// Row state is cleared before the move is attempted, so it is discarded even when the
			// raw cursor cannot move.
			context.clearRowState();
			if (!a.previous())
				return false;

			rowIndex--;
			return true;

		}
		catch (Exception ex)
		{
			// Any failure, including one from clearRowState, is rethrown as a ConnectorException
			// that wraps the cause.
			throw new ConnectorException("WrapperResultSet", ErrorMessages.getMessage(ex), ex);
		}

	}

	/**
	 * Tell the raw RowSet to move to next row
	 * and clear the row state.
	 */
	@Override
	public boolean next() throws Exception
	{
		if (closed)
			return false;

		try
		{
			context.clearRowState();
			if (!a.next())
				return false;

			rowIndex++;

			return true;

		}
		catch (Exception ex)
		{
			throw new ConnectorException("WrapperResultSet", ErrorMessages.getMessage(ex), ex);
		}
	}

	/**
	 * Tell the raw RowSet to move to the given row
	 * and clear the row state.
	 */
	@Override
	public boolean absolute(int row) throws Exception
	{
		if (closed)
			return false;

		try
		{
			context.clearRowState();
			if (!a.absolute(row))
				return false;

			// rowIndex takes the requested row as given; for example, absolute(5) sets it to 5.
			rowIndex = row;

			return true;

		}
		catch (Exception ex)
		{
			throw new ConnectorException("WrapperResultSet", ErrorMessages.getMessage(ex), ex);
		}
	}

	@Override
	public void close() throws Exception
	{
		// Closing a second time does nothing.
		if (closed)
			return;

		table = null;
		columns2 = null;
		columns = null;
		columnReaders = null;
		columnMap = null;
		// Row state is cleared before the context reference is dropped.
		context.clearRowState();
		context = null;
		rowIndex = -1;

		super.close();
	}

	/**
	 * Return a column value.
	 */
	@Override
	public Object getValue(int index) throws Exception
	{
		// -99 means no client type. Raw reads then use the column's own data type, and formula
		// results come back unconverted.
		return readValue(index, -99, -1);
	}

	/**
	 * Return a column value.
	 */
	@Override
	public Object getValue(int index, int clientType) throws Exception
	{
		return readValue(index, clientType, -1);
	}

	@Override
	public boolean canReadDirect(int index, int clientType)
	{
		// A column qualifies only if it maps to a raw column and the raw set is itself a
		// ColumnAccess that can read that raw index directly. Formula columns, mapped to -1,
		// always get false.
		if (columnMap != null && columnMap[index].index > -1)
		{
			if (a instanceof ColumnAccess)
			{
				ColumnAccess access = (ColumnAccess) a;
				if (access.canReadDirect(columnMap[index].index, clientType))
					return true;
			}
		}

		return false;
	}

	@Override
	public boolean readDirect(int index, ColumnAccess.Target target)
		throws Exception
	{
		ColumnAccess access = (ColumnAccess) a;
		// Expects canReadDirect to have returned true; the statement index is translated to the
		// raw index.
		return access.readDirect(columnMap[index].index, target);
	}

	// Prepare arrays of IFormula instances
	private void buildColumnInfos(SqlCollection<SqlColumn> columns) throws Exception
	{
		// A null column list gives empty columns and formulas arrays.
		int columns_len = (columns == null ? 0 : columns.size());

		this.columns = new ColumnInfo[columns_len];
		this.formulas = new IFormula[columns_len];

		for (int i = 0; i < columns_len; i++)
		{

			SqlColumn column = columns.get(i);

			SqlTable table = column.getTable();

			ColumnInfo column_info = null;

			String tblAlias = table == null ? null : table.getAlias();

			if (column instanceof SqlFormulaColumn)
			{
				IFormula formula = formulaBuilder.build(column);

				IFunction func = null;
				if (formula instanceof FunctionFormula)
					func = ((FunctionFormula) formula).getFunction(context);

				// A server-side function gets no formula here. It therefore falls through to
				// columnInfo and is later matched to a raw column like an ordinary column.
				if (func == null || !func.isServerSideFunction())
				{
					column_info = formulaColumnInfo(i, tblAlias, column, formula);

					formulas[i] = formula;
				}

			}
			else if (column instanceof SqlConstantColumn || column instanceof SqlOperationColumn)
			{
				formulas[i] = formulaBuilder.build(column);
				// If the builder returns null, the column is treated as a raw column.
				if (formulas[i] != null)
				{
					column_info = formulaColumnInfo(i, tblAlias, column, formulas[i]);
				}
			}

			// columnInfo itself returns null when the resolver knows the column neither without a
			// table nor with the statement table.
			if (column_info == null)
			{
				column_info = columnInfo(i, tblAlias, column);
			}

			this.columns[i] = column_info;

		}
	}

	private Object readValue(int index, int clientType, int cmpType) throws Exception
	{
		if (a == null)
			return null;

		// columnMap is built by prepare, which must have run before any read.
		int rawIndex = columnMap[index].index;

		if (rawIndex > -1)
		{
			try
			{
				Object ret = null;

				// With no client type, the column's declared data type is requested when metadata
				// exists; otherwise the raw set's own default is used.
				if (clientType == -99)
				{
					ColumnInfo column_info = columns[index];
					int dataType = -1;
					if (column_info != null)
					{
						dataType = column_info.getDataType();
						ret = a.getValue(rawIndex, dataType);
					}
					else
					{
						ret = a.getValue(rawIndex);
					}
				}
				else
				{
					ret = a.getValue(rawIndex, clientType);
				}

				return ret;
			}
			catch (Exception ex)
			{
				throw new ConnectorException("WrapperResultSet", ErrorMessages.getMessage(ex), ex);
			}

		}
		else
		{
			IFormula formula = this.formulas[index];

			Object ret;
			try
			{
				// Calculate the formula
				ret = formula.evaluate(context, this.a);

			}
			catch (Exception ex)
			{
				if (logger != null)
					logger.log(0, LogCategory.EXECUTION, ex);

				throw new ConnectorException("WrapperResultSet", ErrorMessages.getMessage(ex), ex);
			}

			// With no client type, the formula result is returned as evaluated.
			if (clientType == -99)
				return ret;

			ResultDataType rdt;

			try
			{
				rdt = formula.getResultDataType(context);
			}
			catch (Exception ex)
			{
				if (logger != null)
					logger.log(0, LogCategory.EXECUTION, ex);

				throw new ConnectorException("WrapperResultSet", ErrorMessages.getMessage(ex), ex);
			}

			// The formula type goes through convertToSignedDataType before the comparison. If it
			// equals clientType, the value is returned as is; otherwise the context's client
			// converter is used.
			int cmpColType = UnsignedDataTypes.convertToSignedDataType(rdt.DataType);
			if (clientType == cmpColType)
			{
				return ret;
			}

			try
			{
				// Convert to object with that type
				return context.getClientConverter().getValueAsObject(ret, clientType, cmpType, null);
			}
			catch (Exception ex)
			{
				// If isSelectedColumn accepts the client type, a failed conversion is logged and
				// yields null. Otherwise, with hideCustomerData set, the error is replaced by one
				// naming the function and both types. If neither applies, the original exception
				// propagates.
				if (isSelectedColumn(clientType))
				{
					if (logger != null)
						logger.log(0, LogCategory.EXECUTION, ex);

					return null;
				}
				else if (hideCustomerData)
				{

					StringBuilder desc = new StringBuilder();
					desc.append("Error obtaining value for column '" +formula.getFunction(context).getName() + "'. ");
					desc.append("Failed to convert "+" to datatype: '" + TypeNames.getTypeName(clientType) + "'. ");
					desc.append("The original datatype of the column is: '" + TypeNames.getTypeName(cmpColType) + "'.");

					throw new ConnectorException("", desc.toString());
				}
				else
				{
					throw ex;
				}
			}
		}
	}

	/**
	 * Pairs a statement column's name with its raw column index, or -1 for formula or unmatched
	 * columns.
	 */
	class ColumnSlot
	{
		public ColumnSlot(int index_in, String name)
		{
			this.index = index_in;
			this.columnName = name;
		}

		public final int index;

		public final String columnName;
	}

	private void buildColumnMap() throws Exception
	{
		// Join and cross-apply queries key raw columns as table alias plus column name, so equal
		// column names from different tables stay apart.
		boolean isJoin = this.statement != null && (this.statement.isJoinQuery() || this.statement.isCrossApply());

		HashMap<String, Integer> rawCols = null;
		if (a != null)
		{
			try
			{
				ColumnInfo[] rawColumns = this.a.getMetadata();

				if (rawColumns != null && rawColumns.length > 0)
				{
					rawCols = new HashMap<String, Integer>();

					for (int i = 0, len = rawColumns.length; i < len; i++)
					{
						ColumnInfo rawColumn = rawColumns[i];
						// A raw column is keyed by its alias when present, else by its name,
						// always lower-cased, so the lookups below ignore case. On duplicate keys
						// the first raw column wins.
						String colName = (rawColumn.getColumnAlias() != null ? rawColumn.getColumnAlias().toLowerCase() : rawColumn.getColumnName().toLowerCase());

						if (isJoin)
						{
							String tblAlias = rawColumn.getTableAlias();
							// A raw column without a table alias borrows the statement table's
							// alias; with neither, the bare column name is the key.
							if (StringUtils3.isNullOrEmpty(tblAlias))
							{
								tblAlias = table != null ? table.getAlias() : null;
							}

							if (!StringUtils3.isNullOrEmpty(tblAlias))
							{
								// For example, table alias T and column id give the key t.id.
								tblAlias += "." + colName;
								tblAlias = tblAlias.toLowerCase();
							}
							else
								tblAlias = colName;

							// Put the combination in the map
							if (!rawCols.containsKey(tblAlias))
								rawCols.put(tblAlias, i);
						}
						else
						{
							// Put the column name in the map
							if (!rawCols.containsKey(colName))
								rawCols.put(colName, i);
						}
					}
				}
			}
			catch (Exception ex)
			{
				throw new ConnectorException("WrapperResultSet", ErrorMessages.getMessage(ex), ex);
			}
		}

		SqlTable table = this.table;
		int len = (columns2 == null) ? 0 : columns2.size();

		this.columnMap = new ColumnSlot[len];
		for (int i = 0; i < len; i++)
		{
			SqlColumn column = columns2.get(i);
			String columnName = column.getColumnName();

			// Columns with a formula never read raw data, so they get index -1.
			if (formulas[i] != null)
			{
				ColumnSlot colEntry = new ColumnSlot(-1, columnName);
				this.columnMap[i] = colEntry;
			}
			else
			{
				int index = -1;
				Object o = null;

				if (rawCols != null)
				{
					if (column instanceof SqlGeneralColumn)
					{
						// Plain columns match by name, or by alias when useAliases is set. In
						// joins, the column's own table, or else the statement table, supplies the
						// prefix.
						String colAlias = useAliases ? column.getAlias() : column.getColumnName();

						if (isJoin)
						{
							// Append the table alias
							SqlTable tbl2 = column.getTable();
							if (tbl2 == null)
								tbl2 = table;

							if (tbl2 != null)
							{
								String tblAlias = tbl2.getAlias();

								if (!StringUtils3.isNullOrEmpty(tblAlias))
								{
									colAlias = tblAlias.toLowerCase() + "." + colAlias;
								}
							}

						}

						// A null name leaves o null, so the column maps to -1.
						if (colAlias != null)
						{
							String key = colAlias.toLowerCase();

							o = rawCols.get(key);
						}
					}
					else if (column instanceof SqlFormulaColumn)
					{
						// An unaliased formula is read under its name, as the raw column is.
						String colAlias = column.getAlias() != null ? column.getAlias() : column.getColumnName();
						// In joins, unlike plain columns, formula columns are prefixed only with
						// the statement table's alias.
						String key = colAlias;

						if (isJoin && table != null)
						{
							String tblAlias = table.getAlias();

							if (!StringUtils3.isNullOrEmpty(tblAlias))
							{
								colAlias = tblAlias.toLowerCase() + "." + colAlias;
							}
							key = colAlias;
						}

						key = key.toLowerCase();
						o = rawCols.get(key);
					}
					else
					{
						// Other columns, such as constants or operations whose formula was null,
						// fall back to the resolver's column alias when they have no alias of
						// their own.
						SqlTable tbl2 = column.getTable();
						if (tbl2 == null)
							tbl2 = table;

						String colName = column.getAlias();
						if (colName == null)
						{
							ColumnInfo colInfo = columnResolver.getColumnInfo(tbl2, column);
							colName = colInfo.getColumnAlias();
						}

						String key = colName;

						if (isJoin)
						{
							String tblAlias = tbl2.getAlias();

							if (!StringUtils3.isNullOrEmpty(tblAlias))
							{
								key = tblAlias.toLowerCase() + "." + colName;
							}
						}

						key = key.toLowerCase();
						o = rawCols.get(key);
					}
				}

				// A key missing from the raw metadata leaves index at -1.
				if (o != null)
				{
					index = ((Integer) o).intValue();
				}

				ColumnSlot colEntry = new ColumnSlot(index, columnName);

				columnMap[i] = colEntry;
			}
		}
	}

	private ColumnInfo formulaColumnInfo(int ordinal, String tableAlias, SqlColumn column, IFormula formula) throws Exception
	{
		ResultDataType rdt = formula.getResultDataType(context);
		// Formula columns have no catalog, schema or table, and use the column alias as both name
		// and alias. Type, size, precision and scale come from the formula's result type, with the
		// type first converted to its signed form.
		return new MetaInfo(ordinal, "", "", null, null, column.getAlias(), column.getAlias(), UnsignedDataTypes.convertToSignedDataType(rdt.DataType), 0, rdt.ColumnSize, rdt.Precision, rdt.Scale, false, false, false, true, true, false, false, null, null, null);
	}

	private ColumnInfo columnInfo(int ordinal, String tableAlias, SqlColumn column) throws Exception
	{
		// The resolver is asked first without a table, then with the statement table if the first
		// lookup finds nothing.
		ColumnInfo column_info = columnResolver.getColumnInfo(null, column);

		if (column_info == null)
			column_info = columnResolver.getColumnInfo(table, column);

		// Plain columns keep their own name, and other columns use their alias as the name. If
		// both name and alias are missing, both come from the resolved ColumnInfo.
		String colName = (column instanceof SqlGeneralColumn) ? column.getColumnName() : column.getAlias();
		String alias = column.getAlias();

		if (colName == null && alias == null && column_info != null)
		{
			colName = column_info.getColumnName();
			alias = column_info.getColumnAlias();
		}

		if (column_info != null)
		{

			ColumnInfo res;

			// In join queries the copy is forced nullable and gets false for key and
			// auto-increment. Other queries copy those three flags from the resolved info.
			if (this.statement.isJoinQuery())
			{
				res = new MetaInfo(ordinal, column_info.getCatalogName(), column_info.getSchemaName(), column_info.getTableName(), tableAlias, colName, alias, column_info.getDataType(), column_info.getBinaryDataType(), column_info.getColumnSize(), column_info.getPrecision(), column_info.getScale(), column_info.getIsDbGenerated(), column_info.getIsOwnedByDB(), column_info.getIsHidden(), true, column_info.getIsReadonly(), false, false, column_info.getDescription(), column_info.getReference(), InfoUtilities.cloneExtraInfo(column_info));
			}
			else
			{
				res = new MetaInfo(ordinal, column_info.getCatalogName(), column_info.getSchemaName(), column_info.getTableName(), tableAlias, colName, alias, column_info.getDataType(), column_info.getBinaryDataType(), column_info.getColumnSize(), column_info.getPrecision(), column_info.getScale(), column_info.getIsDbGenerated(), column_info.getIsOwnedByDB(), column_info.getIsHidden(), column_info.getIsNullable(), column_info.getIsReadonly(), column_info.getIsKey(), column_info.getIsAutoIncrement(), column_info.getDescription(), column_info.getReference(), InfoUtilities.cloneExtraInfo(column_info));
			}

			return res;
		}

		return null;
	}

}
