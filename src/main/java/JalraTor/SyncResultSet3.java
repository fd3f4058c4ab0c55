/*
 * Forward-only result set that turns rows of change data from an inner result set into table rows.
 * Each inner row's data column is parsed by a LogicalDecodingParser into a queue of rows, which
 * next hands out one at a time after filling in the inner row's xid and, for tables with a key
 * column, a deleted flag. The constructor widens the inner column layout with these extra columns
 * and gives the same layout to the parser. getValue converts the current row's raw values to the
 * requested SQL type.
 */
package JalraTor;

import cdata.sql.ColumnInfo;
import cdata.sql.IDataStatement;
import cdata.sql.INextPageWatcher;
import cdata.sql.IResultSet;
import cdata.sql.InfoUtilities;
import cdata.sql.MetaInfo;

import java.util.LinkedList;
import java.util.Queue;

public class SyncResultSet3 implements IResultSet {
	/**
	 * Row kinds the parser sets in ValueHolder.type; next uses them to decide which rows to return
	 * and which to count.
	 */
	public static final int TYPE_DATA = 0;
	public static final int TYPE_INSERT = 1;
	public static final int TYPE_DELETE = 2;
	public static final int TYPE_SKIP = 3;
	public static final int TYPE_META = 4;
	/**
	 * Row from the latest successful next call; getValue reads from it, so it is null until next
	 * first returns true.
	 */
	public ValueHolder currentRow;
	/**
	 * Rows parsed from the current inner row that have not been returned yet.
	 */
	private Queue<ValueHolder> pendingRows = new LinkedList<ValueHolder>();
	private int rowsAffected;
	private MetaInfo[] metaInfos;
	private IDataStatement statement;
	public IResultSet innerResultSet;
	public LogicalDecodingParser dataParser;
	private boolean hasKeyColumn = false;
	/**
	 * xidIndex and dataIndex are positions in the inner result set, found on the first inner row;
	 * xidColumn and deletedColumn are positions in this result set's widened layout, and
	 * deletedColumn stays -1 without a key column.
	 */
	public int xidIndex = -1;
	public int dataIndex = -1;
	public int xidColumn = -1;
	public int deletedColumn = -1;
	public ObjectConverter valueConverter = new ObjectConverter();
	public String label;

	public SyncResultSet3(ColumnInfo[] innerMeta, ColumnInfo[] metadata, IDataStatement statement, IResultSet innerResultSet, LogicalDecodingParser dataParser) {
		for (ColumnInfo col : metadata) {
			if (col.getIsKey()) {
				hasKeyColumn = true;
				break;
			}
		}
		// One extra column for xid, plus one for the deleted flag when any output column is a key.
		// Example: 5 inner columns with a key give 7 columns, xid at index 5 and the flag at 6.
		MetaInfo[] newMetadata = new MetaInfo[hasKeyColumn ? innerMeta.length + 2 : innerMeta.length + 1];
		// innerMeta needs at least one column, since its first entry supplies the starting ordinal
		// and the catalog, schema and table of the added columns.
		int highestOrdinal = innerMeta[0].getOrdinal();
		for (int i = 0; i < innerMeta.length; i++) {
			newMetadata[i] = new MetaInfo(innerMeta[i].getOrdinal(), innerMeta[i].getCatalogName(), innerMeta[i].getSchemaName(), innerMeta[i].getTableName(), innerMeta[i].getTableName(), innerMeta[i].getColumnName(), innerMeta[i].getColumnName(), innerMeta[i].getDataType(), innerMeta[i].getBinaryDataType(), innerMeta[i].getColumnSize(), innerMeta[i].getPrecision(), innerMeta[i].getScale(), false, false, false, true, false, false, false, innerMeta[i].getDescription(), innerMeta[i].getReference(), InfoUtilities.getExtraInfo(innerMeta[i]));
			// The added columns take ordinals after the highest inner ordinal, not after the array
			// length. Example: inner ordinals 1, 4, 2 give xid ordinal 5 and the flag ordinal 6.
			highestOrdinal = innerMeta[i].getOrdinal() > highestOrdinal ? innerMeta[i].getOrdinal() : highestOrdinal;
		}
		xidColumn = innerMeta.length;
		newMetadata[xidColumn] = new MetaInfo(highestOrdinal + 1, innerMeta[0].getCatalogName(), innerMeta[0].getSchemaName(), innerMeta[0].getTableName(), innerMeta[0].getTableName(), "xid", "xid", 12, 0, 10, 0, 0, false, false, false, true, false, false, false, "", null, null);
		if (hasKeyColumn) {
			deletedColumn = innerMeta.length + 1;
			newMetadata[deletedColumn] = new MetaInfo(highestOrdinal + 2, innerMeta[0].getCatalogName(), innerMeta[0].getSchemaName(), innerMeta[0].getTableName(), innerMeta[0].getTableName(), "_cdatasync_deleted", "_cdatasync_deleted", 16, 0, 5, 0, 0, false, false, false, true, false, false, false, "", null, null);
		}
		this.metaInfos = newMetadata;
		this.statement = statement;
		this.innerResultSet = innerResultSet;
		this.dataParser = dataParser;
		// The parser builds its rows against the widened layout, so its value arrays must hold the
		// xid and deleted slots. Without a parser the result is empty.
		if (this.dataParser != null) {
			this.dataParser.columns = newMetadata;
		}
	}

	/**
	 * Only forward reading is supported: previous and absolute always return false.
	 */
	@Override
	public boolean previous() throws Exception {
		return false;
	}

	@Override
	public boolean next() throws Exception {
		// Without an inner result set or a parser there are no rows.
		if (innerResultSet == null || dataParser == null) {
			return false;
		}
		@SuppressWarnings("unused")
		ValueHolder firstRow = new ValueHolder();
		while (true) {
			// A new inner row is read only when the queue is empty; if the inner set is exhausted,
			// the queue stays empty and false is returned below.
			if (pendingRows == null || pendingRows.isEmpty()) {
				if (innerResultSet.next()) {
					// Column positions are looked up by name once and reused for all later inner
					// rows.
					if (xidIndex < 0 || dataIndex < 0) {
						CachedColumns cols = new CachedColumns(innerResultSet.getMetadata());
						xidIndex = cols.indexOf("xid", null);
						dataIndex = cols.indexOf("data", null);
					}
					String data = (String) innerResultSet.getValue(dataIndex);
					pendingRows = dataParser.parseChanges(data);
					// An inner row whose data yields no rows is skipped.
					if (pendingRows.isEmpty()) {
						continue;
					}
				}
			}
			if (pendingRows != null && !pendingRows.isEmpty()) {
				ValueHolder currentRow = pendingRows.poll();
				// The xid comes from the inner row that produced this parsed row, which is still
				// current because no inner row is read while the queue has rows.
				currentRow.values[xidColumn] = innerResultSet.getValue(xidIndex);
				if (hasKeyColumn) {
					currentRow.values[deletedColumn] = (currentRow.type == TYPE_DELETE);
				}
				// Without a key column only data, insert and meta rows are returned; with one,
				// every kind but skip is returned and deletes are marked by the flag.
				if (!hasKeyColumn && currentRow.type != TYPE_DATA && currentRow.type != TYPE_INSERT && currentRow.type != TYPE_META) {
					continue;
				} else if (currentRow.type == TYPE_SKIP) {
					continue;
				}
				// Meta rows count toward rowsAffected only when the parser is a Wal2JsonParser.
				if (currentRow.type == TYPE_META && !(this.dataParser instanceof Wal2JsonParser)) {
						//Meta records are not counted as affected rows, except with a Wal2JsonParser parser
				} else {
					rowsAffected++;
				}
				this.currentRow = currentRow;
				return true;
			}
			// Reached only when the inner result set is exhausted and nothing is queued.
			return false;
		}
	}

	@Override
	public boolean absolute(int position) throws Exception {
		return false;
	}

	@Override
	public void close() throws Exception {
		// The inner result set is closed before the statement, and errors from either are ignored
		// so both closes are attempted.
		if (innerResultSet != null) {
			try {
				innerResultSet.close();
			} catch (Exception ex) {
			}
		}
		if (statement != null) {
			try {
				statement.close();
			} catch (Exception ex) {
			}
		}
	}

	@Override
	public ColumnInfo[] getMetadata() throws Exception {
		return metaInfos;
	}

	@Override
	public Object getValue(int index) throws Exception {
		// The conversion uses the column's declared data type from the widened layout.
		return getValue(index, this.metaInfos[index].getDataType());
	}

	@Override
	public Object getValue(int index, int sqlType) throws Exception {
		Object ret = null;
		// A null raw value is returned as null for every type.
		ret = currentRow.values[index];
		if (ret == null) {
			return null;
		}
		// Each listed java.sql.Types code maps to an ObjectConverter call, and any other type
		// returns the raw parsed value. SMALLINT is read as int and narrowed to short, and DATE
		// and TIMESTAMP use the same date-time conversion.
		switch (sqlType) {
		case java.sql.Types.CHAR:
			return valueConverter.getValueAsString(ret, null);
		case java.sql.Types.VARCHAR:
			return valueConverter.getValueAsString(ret, null);
		case java.sql.Types.DECIMAL:
			// Text for DECIMAL and NUMERIC is trimmed before conversion, e.g. "$12.50 USD" becomes
			// "12.50".
			if (ret instanceof String) {
				ret = trimNumeric((String) ret);
			}
			return valueConverter.getValueAsDecimal(ret, null);
		case java.sql.Types.NUMERIC:
			if (ret instanceof String) {
				ret = trimNumeric((String) ret);
			}
			return valueConverter.getValueAsDecimal(ret, null);
		case java.sql.Types.BOOLEAN:
			return valueConverter.getValueAsBoolean(ret, false);
		case java.sql.Types.BIGINT:
			return valueConverter.getValueAsLong(ret, 0L);
		case java.sql.Types.FLOAT:
			return valueConverter.getValueAsFloat(ret, 0.0F);
		case java.sql.Types.DOUBLE:
			return valueConverter.getValueAsDouble(ret, 0.0);
		case java.sql.Types.SMALLINT:
			return (short) valueConverter.getValueAsInt(ret, 0);
		case java.sql.Types.INTEGER:
			return valueConverter.getValueAsInt(ret, 0);
		case java.sql.Types.TIMESTAMP:
			return valueConverter.getValueAsRSBDateTime(ret, null);
		case java.sql.Types.TIME:
			return valueConverter.getValueAsTime(ret, null);
		case java.sql.Types.DATE:
			return valueConverter.getValueAsRSBDateTime(ret, null);
		default:
			return ret;
		}
	}

	@Override
	public int getColumnCount() {
		if (metaInfos != null) {
			return metaInfos.length;
		} else {
			return 0;
		}
	}

	@Override
	public int getRowsAffected() throws Exception {
		return rowsAffected;
	}

	/**
	 * Registered watchers are discarded.
	 */
	@Override
	public void addNextPageWatcher(INextPageWatcher watcher) {
	}

	/**
	 * Scans from the front and from the back for a digit, sign, comma or period and returns the
	 * span between the two hits, keeping any characters inside it. An empty string returns an
	 * empty string.
	 */
	public static String trimNumeric(String value) {
		boolean done = false;
		int startIndex = 0;
		while (!done && startIndex < value.length()) {
			switch (value.charAt(startIndex)) {
			case '0':
			case '1':
			case '2':
			case '3':
			case '4':
			case '5':
			case '6':
			case '7':
			case '8':
			case '9':
			case '+':
			case '-':
			case ',':
			case '.':
				done = true;
				break;
			default:
				startIndex++;
			}
		}
		// When the front scan finds nothing, the span starts at 0. Example: "(-3,5)" gives start 1
		// at '-' and end 4 at '5', returning "-3,5".
		int end = startIndex < value.length() ? startIndex : 0;
		done = false;
		int endIndex = value.length() - 1;
		while (!done && endIndex > 0) {
			switch (value.charAt(endIndex)) {
			case '0':
			case '1':
			case '2':
			case '3':
			case '4':
			case '5':
			case '6':
			case '7':
			case '8':
			case '9':
			case '+':
			case '-':
			case ',':
			case '.':
				done = true;
				break;
			default:
				endIndex--;
			}
		}
		return value.substring(end, endIndex + 1);
	}
}
