package JalraTor;

import cdata.sql.ColumnInfo;
import cdata.sql.IResultSet;
import cdata.sql.ResultSetBase;

import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;

/**
 * Passes the rows of a cache transfer through and remembers, once they are read, the latest
 * change time among them and the key of the last one. The change time is the _cdatasync_start
 * column of a change-capture transfer; the key is the write options' key columns, else the
 * columns marked as keys, their values joined with ",,".
 */
class TrackingResultSet extends ResultSetBase {
	private final WriteOptions options;
	private final boolean captureEnabled;
	private int timeColumn = -2;
	private int[] keyColumns;
	private DateTimeValue lastRecordMaxTime;
	private String lastPrimaryKey;

	public TrackingResultSet(IResultSet inner, WriteOptions options, boolean captureEnabled) {
		super(inner);
		this.options = options;
		this.captureEnabled = captureEnabled;
	}

	@Override
	public boolean next() throws Exception {
		if (!super.next()) {
			return false;
		}
		if (this.timeColumn == -2) {
			findColumns(getMetadata());
		}
		if (this.timeColumn >= 0) {
			DateTimeValue time = toDateTime(getValue(this.timeColumn, Types.TIMESTAMP));
			if (time != null && (this.lastRecordMaxTime == null || time.compareTo(this.lastRecordMaxTime) > 0)) {
				this.lastRecordMaxTime = time;
			}
		}
		if (this.keyColumns.length > 0) {
			StringBuilder key = new StringBuilder();
			for (int i = 0; i < this.keyColumns.length; i++) {
				if (i > 0) {
					key.append(CacheStatementExecutor.KEY_SEPARATOR);
				}
				Object value = getValue(this.keyColumns[i]);
				key.append(value == null ? "" : value.toString());
			}
			this.lastPrimaryKey = key.toString();
		}
		return true;
	}

	public DateTimeValue getLastRecordMaxTime() {
		return this.lastRecordMaxTime;
	}

	public String getLastPrimaryKey() {
		return this.lastPrimaryKey;
	}

	private void findColumns(ColumnInfo[] columns) {
		this.timeColumn = -1;
		ArrayList<Integer> keys = new ArrayList<Integer>();
		for (int i = 0; i < columns.length; i++) {
			String name = columns[i].getColumnName();
			if (this.captureEnabled && StringUtils3.equalsIgnoreCase(name, CacheStatementExecutor.START_COLUMN)) {
				this.timeColumn = i;
			}
			if (this.options != null && this.options.columnNames != null && this.options.columnNames.length > 0) {
				for (String keyName : this.options.columnNames) {
					if (StringUtils3.equalsIgnoreCase(name, keyName)) {
						keys.add(i);
						break;
					}
				}
			} else if (columns[i].getIsKey()) {
				keys.add(i);
			}
		}
		this.keyColumns = new int[keys.size()];
		for (int i = 0; i < this.keyColumns.length; i++) {
			this.keyColumns[i] = keys.get(i);
		}
	}

	private static DateTimeValue toDateTime(Object value) {
		if (value instanceof DateTimeValue) {
			return (DateTimeValue) value;
		} else if (value instanceof Timestamp) {
			return new DateTimeValue((Timestamp) value);
		}
		return null;
	}
}
