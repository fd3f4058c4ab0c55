package JalraTor;

import cdata.sql.ColumnInfo;
import cdata.sql.INextPageWatcher;
import cdata.sql.IResultSet;
import cdata.sql.SqlSelectUnionStatement;
import cdata.sql.SqlStatement;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The result of a statement that the engine runs itself: the statement is resolved into a result
 * handler, planned into a chain of page cursors, and its rows are read page by page from the root
 * cursor, keeping the first getColumnCount() columns that the handler selects.
 */
public class DirectResultSet implements IResultSet {
	private final Logging model;
	private PageCursor root;
	private ColumnInfo[] metadata = new ColumnInfo[0];
	private List<ValueList> page = new ArrayList<ValueList>();
	private int index = -1;
	private boolean hasPage = false;
	private boolean schemaOnly;
	private DataTypeConverter converter;

	public DirectResultSet(Logging model) {
		this.model = model;
	}

	/**
	 * Resolves and plans the request's statement, a UNION through its own handler and pager, and
	 * opens the first page unless only the schema is asked for.
	 */
	public void execute(QueryRequest request, int resultSetType, ExpressionContext planner) throws Exception {
		QueryEngine engine = new QueryEngine(request, resultSetType, planner);
		DefaultResultHandler handler = new DefaultResultHandler(engine);
		SqlStatement statement = request.getQuery().getQuery().getStatement();
		boolean union = statement instanceof SqlSelectUnionStatement;
		QueryResolver resolver = union ?
				new UnionSelectHandler(engine, model, statement, null) :
				new QueryResolver(engine, model, statement, null);
		resolver.setResultHandler(handler);
		SelectPlanBuilder builder = union ?
				new UnionSelectPager(model, model, handler) :
				new SelectPlanBuilder(model, model, handler);
		root = builder.buildNode(resolver, model);
		ColumnInfo[] columns = root.getColumnInfos();
		int count = handler.getColumnCount();
		metadata = (count > 0 && count < columns.length) ? Arrays.copyOf(columns, count) : columns;
		schemaOnly = QueryKind.isSchemaOnly(resultSetType);
		rewind();
	}

	private void rewind() throws Exception {
		index = -1;
		page = new ArrayList<ValueList>();
		hasPage = !schemaOnly && loadPage(true);
	}

	private boolean loadPage(boolean first) throws Exception {
		if (!root.fetchPage(first)) {
			page = new ArrayList<ValueList>();
			return false;
		}
		page = new ArrayList<ValueList>(root.getPageState().getRows());
		return true;
	}

	@Override
	public boolean next() throws Exception {
		if (root == null) {
			return false;
		}
		index++;
		while (hasPage && index >= page.size()) {
			hasPage = loadPage(false);
			index = hasPage ? 0 : page.size();
		}
		return hasPage && index < page.size();
	}

	/**
	 * Steps back within the current page; rows of earlier pages are not kept.
	 */
	@Override
	public boolean previous() throws Exception {
		if (index <= 0 || index > page.size()) {
			return false;
		}
		index--;
		return true;
	}

	/**
	 * Moves to the zero-based row, reading again from the start; BEFORE_FIRST only rewinds.
	 */
	@Override
	public boolean absolute(int row) throws Exception {
		if (root == null) {
			return false;
		}
		rewind();
		for (int i = 0; i <= row; i++) {
			if (!next()) {
				return false;
			}
		}
		return true;
	}

	@Override
	public void close() throws Exception {
		page = new ArrayList<ValueList>();
		hasPage = false;
		root = null;
	}

	@Override
	public ColumnInfo[] getMetadata() throws Exception {
		return metadata;
	}

	@Override
	public Object getValue(int column) throws Exception {
		int row = index;
		if (row < 0 || row >= page.size()) {
			throw new Exception("No current row");
		}
		if (column < 0 || column >= metadata.length) {
			throw new Exception("Column index " + column + " is out of range");
		}
		Value value = page.get(row).getItem(column);
		return value == null ? null : value.getValue();
	}

	/**
	 * A value of the current row, converted through its text to the type asked for, as a script's
	 * rows are; a value of the column's own type is returned as it is.
	 */
	@Override
	public Object getValue(int column, int type) throws Exception {
		Object value = getValue(column);
		if (value == null || type == metadata[column].getDataType()) {
			return value;
		}
		if (converter == null) {
			converter = DataTypeConverter.fromServerSettings(model.getConnection());
		}
		return converter.convertToObject(converter.convertToString(value), type, metadata[column].getScale());
	}

	@Override
	public int getColumnCount() {
		return metadata.length;
	}

	@Override
	public int getRowsAffected() throws Exception {
		return -1;
	}

	@Override
	public void addNextPageWatcher(INextPageWatcher npw) {
		if (root != null) {
			root.setPageWatcher(npw);
		}
	}
}
