/*
 * Intercepts SELECT statements whose FROM table carries a CROSS APPLY chain and serves them in two
 * steps: a simplified query without the applies runs through the wrapped access, then one reader
 * per apply expands its table-valued function. A ConvertingResultSet combines base columns and
 * reader columns in the original select order, using bindings that tie each selected column to an
 * apply, a base column matched by alias, or neither. prepareQuery repeats these steps over an
 * empty result built from the base metadata to report the final columns. Other statements go
 * straight to the parent class.
 */
package JalraTor;

import cdata.sql.ColumnInfo;
import cdata.sql.IDataAccess;
import cdata.sql.IDataConnection;
import cdata.sql.IDataStatement;
import cdata.sql.IResultSet;
import cdata.sql.InfoUtilities;
import cdata.sql.PreparedResult;
import cdata.sql.ProxyIDataAccess;
import cdata.sql.QueryParameterCollection;
import cdata.sql.SQLQuery;
import cdata.sql.SqlCollection;
import cdata.sql.SqlColumn;
import cdata.sql.SqlColumnDefinition;
import cdata.sql.SqlCrossApply;
import cdata.sql.SqlGeneralColumn;
import cdata.sql.SqlParser;
import cdata.sql.SqlTable;
import cdata.sql.StatementType;

import java.util.ArrayList;

public class TableValuedFunctionConnection extends ProxyIDataAccess {
	public static final String CROSS_APPLY_ALIAS = "__ca__";

	public static final String XML_TABLE = "XMLTABLE";
	public static final String JSON_TABLE = "JSONTABLE";
	public static final String CSV_TABLE = "CSVTABLE";
	public static final String STRING_SPLIT_FUNC = "STRING_SPLIT";

	public static final String VALUE_PATH = "##value";

	private IDataConnection connection = null;

	public static boolean isTableValuedFunction(String funcName) {
		// True only for the three names compared here.
		return StringUtils3.areEqual(funcName, XML_TABLE) || StringUtils3.areEqual(funcName, JSON_TABLE) || 
                StringUtils3.areEqual(funcName, CSV_TABLE);
	}

	public TableValuedFunctionConnection(IDataConnection connection, IDataAccess nextAccess) {
		// Queries reach nextAccess through Logging wrapped in PassthroughDataAccess.
		super(connection, new PassthroughDataAccess(connection, new Logging(connection, nextAccess)));

		this.connection = connection;
	}

	@Override
	public PreparedResult prepareQuery(IDataStatement query) throws Exception {
		SqlParser parser = query.getQuery().getQuery();
		if (isTableValued(parser)) {
			// One-element out parameter: simplifyCrossApply stores in it the offset handed to the
			// first reader.
			int[] offset = new int[1];

			SQLQuery simplifiedQuery = CrossApplyUtil.simplifyCrossApply(query.getQuery(), offset);
			ColumnBinding[] cols = buildColumnBindings(parser, simplifiedQuery);

			PreparedResult baseResult = super.prepareQuery(createStatement(simplifiedQuery));

			// Requires the connection to be an ExtendedDataConnection or the cast throws; the
			// result has the base columns but no rows, and only its metadata is used.
			IResultSet mockResult = new ResultSetBuilder2((ExtendedDataConnection)this.connection, null).
					withData(baseResult.getColumns(), null).
					getResultSet();
			DataAccess[] readers = createTableFunctionReaders(parser, offset[0], mockResult);
			ColumnProvider[] columnReaders = createColumnReaders(cols, readers, mockResult);

			ConvertingResultSet result = new ConvertingResultSet(mockResult, (ExtendedDataConnection)this.connection, columnReaders, readers);
			return new PreparedResult(InfoUtilities.convertToMetaInfos(result.getMetadata()), null);
		}

		return super.prepareQuery(query);
	}

	@Override
	public IResultSet executeQuery(IDataStatement query, QueryParameterCollection pc, int timeout)
			throws Exception {
		SqlParser parser = query.getQuery().getQuery();
		if (isTableValued(parser)) {
			int[] offset = new int[1];

			SQLQuery simplifiedQuery = CrossApplyUtil.simplifyCrossApply(query.getQuery(), offset);
			ColumnBinding[] cols = buildColumnBindings(parser, simplifiedQuery);

			// The simplified query runs in a separate statement, so the caller's statement
			// keeps its original query.
			IResultSet baseResult = super.executeQuery(createStatement(simplifiedQuery), pc, timeout);
			try {
				DataAccess[] readers = createTableFunctionReaders(parser, offset[0], baseResult);
				ColumnProvider[] columnReaders = createColumnReaders(cols, readers, baseResult);

				// Here the connection must be a ConnectionContext instead.
				return new ConvertingResultSet(baseResult, (ConnectionContext)this.connection, columnReaders, readers);
			} catch (Exception ex) {
				// If building readers fails, the base result is closed before rethrowing; an error
				// while closing is dropped so the caller sees the original exception.
				if (baseResult != null) {
					try {
						baseResult.close();
					} catch (Exception tmpEx) {}
				}

				throw ex;
			}
		}

		return super.executeQuery(query, pc, timeout);
	}

	private ColumnBinding[] buildColumnBindings(SqlParser parser, SQLQuery simplifiedQuery) {
		SqlCrossApply apply = parser.getSelect().getTable().getCrossApply();
		SqlCollection allColumns = parser.getSelect().getColumns();
		SqlCollection baseColumns = simplifiedQuery.getQuery().getSelect().getColumns();

		ColumnBinding[] columns = new ColumnBinding[allColumns.size()];
		for (int i = 0; i < allColumns.size(); i++) {
			SqlColumn origCol = (SqlColumn)allColumns.get(i);
			if (origCol instanceof SqlGeneralColumn) {
				// Apply columns are checked before alias matching, so an apply column wins over a
				// base column with the same alias; only general columns qualify.
				SqlCrossApply declaring = findDeclaringApply(origCol, apply);
				if (declaring != null) {
					columns[i] = new ColumnBinding(origCol, -1, declaring);
					continue;
				}
			}

			for (int j = 0; j < baseColumns.size(); j++) {
				SqlColumn col = (SqlColumn)baseColumns.get(j);
				// The first base column with the same alias wins; an original column aliased total
				// that matches base column 2 gets index 2.
				if (StringUtils3.areEqual(origCol.getAlias(), col.getAlias())) {
					columns[i] = new ColumnBinding(origCol, j, null);
					break;
				}
			}

			if (columns[i] == null) {
				// Neither an apply nor an alias match: marked unmapped with index -1 and no apply.
				columns[i] = new ColumnBinding(origCol, -1, null);
			}
		}

		return columns;
	}

	private SqlCrossApply findDeclaringApply(SqlColumn origCol, SqlCrossApply from) {
		SqlTable t = origCol.getTable();
		// Columns qualified by a real table are never looked up in the applies.
		if (t == null || t.isPseudoTable()) {
			for (SqlCrossApply curr = from; curr != null; curr = curr.getCrossApply()) {
				// Walks the chain from the first apply; the earliest one declaring the column
				// wins.
				if (curr.declaresColumn(origCol, false)) {
					return curr;
				}
			}
		}

		return null;
	}

	/**
	 * Holds one of three states: an apply whose reader supplies the value, an index of at least 0
	 * into the base result, or neither, which makes it unmapped.
	 */
	static class ColumnBinding {
		private final int index;
		private final SqlCrossApply crossApply;
		private final SqlColumn column;

		public ColumnBinding(SqlColumn column, int index, SqlCrossApply crossApply) {
			this.column = column;
			this.index = index;
			this.crossApply = crossApply;
		}

		public int getIndex() {
			return this.index;
		}

		public SqlColumn getColumn() {
			return this.column;
		}

		public SqlCrossApply getCrossApply3() {
			return this.crossApply;
		}

		public boolean hasCrossApply() {
			return this.crossApply != null;
		}

		public boolean isUnmapped() {
			return this.crossApply == null && this.index < 0;
		}
	}

	private SqlCrossApply getCrossApply2(SqlParser parser) throws Exception {
		// A failed parse is raised here, so both query paths fail before anything runs.
		if (parser.failedParseException != null) {
			throw parser.failedParseException;
		}

		// Non-SELECT statements have no apply chain and take the normal path.
		if (parser.getStatementType() != StatementType.SELECT) {
			return null;
		}

		return parser.getSelect().getTable().getCrossApply();
	}

	private boolean isTableValued(SqlParser parser) throws Exception {
		SqlCrossApply crossApply = getCrossApply2(parser);
		return crossApply != null;
	}

	private DataAccess[] createTableFunctionReaders(SqlParser parser, int rowOffset, IResultSet tempResult) throws Exception {
		SqlCrossApply currCrossApply = parser.getSelect().getTable().getCrossApply();
		ArrayList<DataAccess> readers = new ArrayList<DataAccess>();

		// Each apply in the chain gets the next offset: with offset 3 and two applies, their
		// readers use 3 and 4.
		int currOffset = rowOffset;
		while (currCrossApply != null) {
			String funcName = CrossApplyUtil.getFunctionName(currCrossApply);

			// Checked before the function name, so an unknown function with no column definitions
			// reports the missing definitions.
			if (currCrossApply.getColumnDefinitions().size() == 0) {
				throw ErrorFactory4.createException("ConnectorException", "Table-valued function requires '{0}' at least 1 column "
						+ "definition in the WITH clause.", new Object[] { funcName });
			}
			
			if (StringUtils3.areEqual(JSON_TABLE, funcName)) {
				readers.add(new ValueMatcher(tempResult, currOffset, currCrossApply));
			} else if (StringUtils3.areEqual(XML_TABLE, funcName)) {
				readers.add(new XmlTableCursor(tempResult, currOffset, currCrossApply));
			} else if (StringUtils3.areEqual(CSV_TABLE, funcName)) {
				readers.add(new CrossApplyResultSet(tempResult, currOffset, currCrossApply));
			} else if (StringUtils3.areEqual(STRING_SPLIT_FUNC, funcName)) {
				// STRING_SPLIT takes exactly one column definition.
				if (currCrossApply.getColumnDefinitions().size() > 1) {
					throw ErrorFactory4.createException("ConnectorException", "STRING_SPLIT table-valued function only supports a single column definition.", new Object[0]);
				}
				
				readers.add(new SplitColumnCursor(tempResult, currOffset, currCrossApply));
			} else {
				throw ErrorFactory4.createException("ConnectorException", "CROSS APPLY clause is followed by unsupported table-"
						+ "valued function '{0}'.", new Object[] { funcName });
			}

			currCrossApply = currCrossApply.getCrossApply();
			currOffset++;
		}

		// Readers come back in chain order, one per apply.
		return readers.toArray(new DataAccess[] { });
	}

	private ColumnProvider[] createColumnReaders(ColumnBinding[] columns, 
			DataAccess[] crossApplyResultSets, IResultSet baseResult) throws Exception {
		
		ColumnInfo[] baseColumns = baseResult.getMetadata();

		ColumnProvider[] converters = new ColumnProvider[columns.length];
		for (int i = 0; i < converters.length; i++) {
			SqlColumn curr = columns[i].getColumn();
			if (columns[i].isUnmapped()) {
				// Unmapped columns get a ColumnInfoAdapter built from the SQL column alone.
				converters[i] = new ColumnInfoAdapter(curr);
				continue;
			}

			if (columns[i].hasCrossApply()) {
				SqlCrossApply apply = columns[i].getCrossApply3();
				// The definition is found by the selected column's name and the reader by its
				// apply; findReader gives null if no reader matches.
				SqlColumnDefinition def = apply.getColumnDef(curr.getColumnName());
				DataAccess crossApplyResultSet = findReader(crossApplyResultSets, apply);
				converters[i] = new ColumnDefinitionAdapter(i, crossApplyResultSet, def, curr.getAlias());
			} else {
				// The index from buildColumnBindings is used directly into the base result's
				// metadata.
				converters[i] = new ResultColumnAdapter(baseColumns[columns[i].getIndex()], i);
			}
		}

		return converters;
	}

	private DataAccess findReader(DataAccess[] crossApplyResultSets, SqlCrossApply apply) {
		for (DataAccess curr : crossApplyResultSets) {
			// The first reader whose matches accepts the apply is returned.
			if (curr.matches(apply)) {
				return curr;
			}
		}

		return null;
	}
}
