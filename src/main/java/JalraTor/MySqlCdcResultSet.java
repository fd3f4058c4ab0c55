/*
 * Streams the row changes of one table as a forward-only result set. next runs a state machine: at
 * the start it asks the executor to dump a binlog file into a fresh temporary folder and opens a
 * BinlogReader on it; it then reads events, keeps row events for the table and returns their rows
 * one at a time, while a rotate event switches to the next file and starts over. setBinlogPosition
 * must be called before the first next. Each row carries the source column values, a log_pos key
 * naming file and position, and a deleted flag when any result column is a key.
 */
package JalraTor;

import cdata.sql.ColumnInfo;
import cdata.sql.Dialect;
import cdata.sql.INextPageWatcher;
import cdata.sql.IResultSet;
import cdata.sql.InfoUtilities;
import cdata.sql.MetaInfo;
import cdata.sql.MySQLDialect;
import cdata.sql.QueryParameter;
import cdata.sql.QueryParameterCollection;
import cdata.sql.SQLQuery;
import cdata.sql.SqlParser;
import cdata.sql.SqlTable;

import java.sql.Types;
import java.util.ArrayList;

/**
 * Provides the row changes of a MySQL table, read from the server's binlog.
 */
public class MySqlCdcResultSet implements IResultSet {
    /**
     * First element of every key that buildKey produces.
     */
    public static final String PREFIX = "mysql_cdc";

    private final static String TAG = "[MySQLCDCResultSet]";
    /**
     * next moves START to READING after the download, READING to ROWS on a matching event, ROWS
     * back to READING when an event's rows run out, and READING to DONE at the end of the file; a
     * rotate sets START again.
     */
    private final static int STATE_START = 1;
    private final static int STATE_READING = 2;
    private final static int STATE_ROWS = 3;
    private final static int STATE_DONE = 4;

    /**
     * Each binlog download goes into its own subfolder of this directory.
     */
    private final String tempDir = StringUtils3.getTempDirectory();

    private int state = STATE_START;
    private MetaInfo[] columns;
    private JdbcDataAccess executor;
    private Dialect dialect = new MySQLDialect();
    private ObjectConverter valueConverter = new ObjectConverter();

    private SqlTable table;
    private int serverId;
    private String binlogFile;
    private int binlogPos;
    private String downloadFolder;
    /**
     * Set in the constructor; when false, delete events are skipped and the result has no deleted
     * column.
     */
    private boolean includeDeletes = false;

    private BinlogReader binlogReader;
    /**
     * Rows of the current event; rowIndex selects the row that getValue reads.
     */
    private ArrayList<Object[]> rowValues;
    private int rowIndex;
    /**
     * The log_pos value, shared by every row of the current event.
     */
    private String currentPosition;
    private boolean isDeleted;
    /**
     * Counts the rows next has returned, across all events and files.
     */
    private int rowsAffected;
    /**
     * For each source column, the index of the same-named result column, used as the position into
     * a row's value array.
     */
    private int[] sourceColumnIndexes;
    private Object eventTimestamp;
    private Object eventType;

    /**
     * Example: file "bin.000002" and pos "120" give "mysql_cdc,bin.000002,120".
     */
    public static String buildKey(String file, String pos) {
        return PREFIX + "," + file + "," + pos;
    }

    /**
     * The inverse of buildKey: the parts come back as prefix, file and position in that order.
     */
    public static String[] splitKey(String key) {
        return key.split(",");
    }

    public MySqlCdcResultSet(JdbcDataAccess executor, SqlTable table,
            ColumnInfo[] sourceColumns, ColumnInfo[] resultColumns)
    {
        // Any key column among the result columns turns on delete tracking and adds the deleted
        // column.
        for (ColumnInfo ci : resultColumns)
            if (ci.getIsKey()) {
                includeDeletes = true;
                break;
            }

        // Source columns come first, then log_pos, then the deleted flag when included; with 3
        // source columns and deletes on, the array has 5 entries, log_pos at 3 and the flag at 4.
        MetaInfo[] info = new MetaInfo[(includeDeletes ? 2 : 1) + sourceColumns.length];

        // sourceColumns must hold at least one column, since its first entry seeds the largest
        // ordinal and supplies catalog, schema and table names for the extra columns.
        int maxIndex = sourceColumns[0].getOrdinal();

        sourceColumnIndexes = new int[sourceColumns.length];

        for (int i = 0; i < sourceColumns.length; i++) {
            int dataType = sourceColumns[i].getDataType();
            int columnSize = sourceColumns[i].getColumnSize();

            info[i] = new MetaInfo(
                sourceColumns[i].getOrdinal(),
                sourceColumns[i].getCatalogName(),
                sourceColumns[i].getSchemaName(),
                sourceColumns[i].getTableName(),
                sourceColumns[i].getTableName(),
                sourceColumns[i].getColumnName(),
                sourceColumns[i].getColumnName(),
                dataType,
                sourceColumns[i].getBinaryDataType(),
                columnSize,
                sourceColumns[i].getPrecision(),
                sourceColumns[i].getScale(),
                false,
                false,
                false,
                true,
                false,
                false,
                false,
                sourceColumns[i].getDescription(),
                sourceColumns[i].getReference(),
                InfoUtilities.getExtraInfo(sourceColumns[i]));

            if (sourceColumns[i].getOrdinal() > maxIndex)
                maxIndex = sourceColumns[i].getOrdinal();

            // A source column with no same-named result column keeps index 0.
            for (int j = 0; j < resultColumns.length; j++) {
                if (StringUtils3.stringEquals(resultColumns[j].getColumnName(), sourceColumns[i].getColumnName())) {
                    sourceColumnIndexes[i] = j;
                    break;
                }
            }
        }

        // The extra columns take ordinals past the largest source ordinal: with source ordinals 0
        // to 4, log_pos gets 5 and the deleted flag 6.
        info[sourceColumns.length] = new MetaInfo(
            maxIndex + 1,
            sourceColumns[0].getCatalogName(),
            sourceColumns[0].getSchemaName(),
            sourceColumns[0].getTableName(),
            sourceColumns[0].getTableName(),
            "log_pos",
            "log_pos",
            Types.VARCHAR,
            0,
            10,
            0,
            0,
            false,
            false,
            false,
            true,
            false,
            false,
            false,
            "",
            null,
            null);

        if (includeDeletes) {
            info[sourceColumns.length + 1] = new MetaInfo(
                maxIndex + 2,
                sourceColumns[0].getCatalogName(),
                sourceColumns[0].getSchemaName(),
                sourceColumns[0].getTableName(),
                sourceColumns[0].getTableName(),
                "_cdatasync_deleted",
                "_cdatasync_deleted",
                Types.BOOLEAN,
                0,
                5,
                0,
                0,
                false,
                false,
                false,
                true,
                false,
                false,
                false,
                "",
                null,
                null);
        }

        columns = info;

        this.executor = executor;
        this.table = table;
    }

    /**
     * Must run before the first next, which reads all three values to request the download.
     */
    public void setBinlogPosition(int serverId, String binlogFile, int binlogPos)
        throws Exception
    {
        this.serverId = serverId;
        this.binlogFile = binlogFile;
        this.binlogPos = binlogPos;
    }

    @Override
    public boolean previous() throws Exception {
        return false;
    }

    @Override
    public boolean next() throws Exception {
        if (state == STATE_START) {
            // Only positions above 4 are passed to the reader as a start point; otherwise it is
            // given -1.
            boolean specificBinlogPosition = (binlogPos > 4);

            // Download binlog and init binlog reader
            downloadFolder = StringUtils3.combinePath(tempDir,
                    table.getName() + "_" + StringUtils3.createUniqueId() + "\\");

            // The folder name joins the table name with a unique id, so each download lands in a
            // folder of its own.
            StringUtils3.createDirectory(downloadFolder);

            // Download the binlog
            SQLQuery query = new SQLQuery(SqlParser.Parse("SYS_COM_BINLOG_DUMP"), 4);
            // The dump runs as a statement through the executor with server id, file, position and
            // target folder as parameters; its result set is closed at once, since only the
            // downloaded file is used afterwards.
            DataStatement stmt = new DataStatement(null, query);
            QueryParameterCollection params = new QueryParameterCollection();

            params.add(new QueryParameter("server_id", Types.INTEGER, serverId));
            params.add(new QueryParameter("binlog_filename", Types.VARCHAR, binlogFile));
            params.add(new QueryParameter("binlog_pos", Types.INTEGER, binlogPos));
            params.add(new QueryParameter("download_folder", Types.VARCHAR, downloadFolder));

            IResultSet rs = null;

            try // call directly executor.executeQuery
            {
                rs = executor.executeQuery(stmt, params, 0);
            }
            catch (Exception e)
            {
                // Any failure is rethrown with all four parameter values in the message, so it
                // shows exactly what was requested.
                throw new ConnectorException(TAG, StringUtils3.formatMessage("Failed to call "      +
                    "SYS_COM_BINLOG_DUMP, error: {0}. Parameters: server_id={1}, "      +
                    "binlog_filename={2}, binlog_pos={3}, download_folder={4}.",
                    new String[] { StringUtils3.getErrorMessage(e), serverId + "", binlogFile, binlogPos + "", downloadFolder }), e);
            }
            finally
            {
                if (rs != null)
                    rs.close();
            }

            // Read and map binlog
            binlogReader = new BinlogReader();
            // The reader opens the downloaded copy, which has the binlog file's name inside the
            // download folder.
            binlogReader.open(StringUtils3.combinePath(downloadFolder, binlogFile),
                specificBinlogPosition ? binlogPos : -1);
            binlogReader.setEnabled(true);

            state = STATE_READING;
        }

        if (state == STATE_READING) {
            while (true) {
                BinlogEvent binlogEvent = binlogReader.readEvent();

                if (binlogEvent == null) {
                    // No more events, so clean up and end.
                    binlogReader.close();
                    StringUtils3.deleteFile(StringUtils3.combinePath(downloadFolder, binlogFile));
                    StringUtils3.deleteDirectory(downloadFolder);
                    state = STATE_DONE;
                    executor.logMessage("All events have been read", 1);
                    break;
                }

                // Only row and rotate events are acted on; any other event is passed over with no
                // accept or skip call.
                if (binlogEvent instanceof RowsEvent) {
                    // Check if this is the event we're looking for
                    TableMapEvent tableEvent = binlogReader.getTableMap(
                        ((RowsEvent)binlogEvent).tableId);

                    // The table map's Label is compared with the table name and its Name with the
                    // schema; both must match.
                    if (tableEvent.Label.equals(table.getName()) &&
                        tableEvent.Name.equals(table.getSchema()))
                    {
                        // Accepted before the type is checked, so an event whose deletes are then
                        // skipped has still been accepted.
                        binlogReader.acceptEvent();

                        RowsEvent rowEvent = (RowsEvent)binlogEvent;

                        // Row event type codes of the v0, v1 and v2 formats
                        switch (rowEvent.eventType) {
                            case 20:
                            case 23:
                            case 30:
                                isDeleted = false;
                                rowValues = rowEvent.rows;
                                // Seconds are scaled to milliseconds for the UNIXMILIS format: an
                                // event timestamp of 5 becomes the text "5000".
                                this.eventTimestamp = DateTimeValue.parse(rowEvent.timestamp * 1000L+"", "UNIXMILIS");
                                this.eventType = "I";
                                break;

                            case 21:
                            case 24:
                            case 31:
                                isDeleted = false;
                                // Update events yield the rows in updatedRows rather than those in
                                // rows.
                                rowValues = rowEvent.updatedRows;
                                this.eventTimestamp = DateTimeValue.parse( rowEvent.timestamp*1000L + "", "UNIXMILIS");
                                this.eventType = "U";
                                break;

                            case 22:
                            case 25:
                            case 32:
                                // Only if wanted
                                if (!includeDeletes) {
                                    // This continue applies to the while loop, so the reader moves
                                    // on to the next event.
                                    continue;
                                }

                                isDeleted = true;
                                rowValues = rowEvent.rows;
                                this.eventTimestamp = DateTimeValue.parse(rowEvent.timestamp * 1000L + "", "UNIXMILIS");
                                this.eventType = "D";
                                break;

                            default:
                                // Any other code ends the read with an error.
                                throw new ConnectorException(TAG,
                                    "The type of ROW_EVENT is unknown.");
                        }

                        // An event with a null or empty row list is passed over without changing
                        // state.
                        if (rowValues == null || rowValues.size() == 0) {
                            // No rows here to care about
                            continue;
                        }

                        // This is a row we care about: set state for rows
                        currentPosition = buildKey(binlogFile,
                            StringUtils3.asString(binlogReader.getPosition()));
                        // The position taken from the reader just before this is shared by every
                        // row of the event.
                        rowIndex = 0;
                        // The event's first row is counted here; its later rows are counted in the
                        // STATE_ROWS branch.
                        ++rowsAffected;
                        state = STATE_ROWS;

                        return true;
                    }
                    else {
                        // This is not our event, so move on
                        binlogReader.skipEvent();
                    }
                }
                else if (binlogEvent instanceof RotateEvent) {
                    //clean the file
                    binlogReader.close();
                    // The old file and its folder are removed before the next file is downloaded
                    // into a new folder.
                    StringUtils3.deleteFile(StringUtils3.combinePath(downloadFolder, binlogFile));
                    StringUtils3.deleteDirectory(downloadFolder);

                    //set the binlog file to the next value and reset binlog pos
                    RotateEvent rotateEvent = (RotateEvent)binlogEvent;
                    binlogFile = rotateEvent.label;
                    // The new file is read from 4, which the start branch treats as no specific
                    // position, so the reader is opened with -1.
                    binlogPos = 4;

                    //get the next file
                    state = STATE_START;
                    executor.logMessage("This is a ROTATE_EVENT, will download " +
                        "the next binlog file: " + rotateEvent.label, 1);
                    // The recursive call downloads the next file and returns its first matching
                    // row, or false when none remains.
                    return next();
                }
            }
        }

        if (state == STATE_ROWS) {
            // Example: for an event with 3 rows, three calls return rows 0, 1 and 2; the fourth
            // call sees rowIndex 2 equal to size minus 1 and goes on to the next event.
            if (rowIndex == rowValues.size() - 1) {
                // Done with the rows of this event. Move onto the next event and try again.
                state = STATE_READING;
                return next();
            }
            else {
                // More rows for the current event
                ++rowIndex;
                ++rowsAffected;
                return true;
            }
        }

        // If we are here, everything is done.
        executor.logMessage("Rows matched: [" +rowsAffected + "], binlog: " + binlogFile, 1);

        // Reached once the state is DONE; any later call logs again and returns false.
        return false;
    }

    @Override
    public boolean absolute(int arg0) throws Exception {
        // Only forward reading is supported, so absolute, like previous, always returns false.
        return false;
    }

    @Override
    public void close() throws Exception {
        // Removes the downloaded file only when a reader was opened; the folder is not removed
        // here.
        if (binlogReader != null) {
            binlogReader.close();
            StringUtils3.deleteFile(StringUtils3.combinePath(downloadFolder, binlogFile));
        }
    }

    @Override
    public ColumnInfo[] getMetadata() throws Exception {
        return columns;
    }

    @Override
    public Object getValue(int columnIndex) throws Exception {
        // Uses the column's declared data type as the target.
        return getValue(columnIndex, columns[columnIndex].getDataType());
    }

    @Override
    public Object getValue(int columnIndex, int targetType) throws Exception {
        // The last one or two indexes map to the extra columns and are answered before any row
        // data is read: with deletes, the last is the flag and the one before it log_pos; without,
        // the last is log_pos.
        if (includeDeletes) {
            if (columnIndex == columns.length - 1) {
                return isDeleted;
            }
            else if (columnIndex == columns.length - 2) {
                return currentPosition;
            }
        }
        else if (columnIndex == columns.length - 1) {
            return currentPosition;
        }

        // A column index at or past the row's value count reads as null.
        if (columnIndex >= rowValues.get(rowIndex).length) {
            return null;
        }

        // The index goes through sourceColumnIndexes, so the value comes from the position of the
        // same-named result column.
        int dataIndex = sourceColumnIndexes[columnIndex];
        Object v = rowValues.get(rowIndex)[dataIndex];

        if (v == null) {
            return null;
        }

        // Each case converts the raw binlog value to the target type; a type with no case returns
        // the value unchanged.
        switch (targetType) {
            case Types.BIGINT:
                return valueConverter.getValueAsLong(v, 0L);

            case Types.CHAR:
            case Types.VARCHAR:
                // Byte arrays are decoded by bytesToString rather than by the generic converter.
                if (v instanceof byte[]) {
                    return StringUtils3.bytesToString((byte[])v);
                }

                return valueConverter.getValueAsString(v, null);

            case Types.DATE:
                // A DateTimeParts gives a date from its year, month and day; a bare Integer is
                // taken as the year with month and day both 1.
                if (v instanceof DateTimeParts) {
                    DateTimeParts dt = (DateTimeParts)v;

                    DateTimeValue dv = new DateTimeValue(dt.year, dt.month, dt.day);
                    dv.setKind(1);

                    return dv;
                }
                else if (v instanceof Integer) {
                    DateTimeValue dv = new DateTimeValue((Integer)v, 1, 1);
                    dv.setKind(1);

                    return dv;
                }
                else {
                    return valueConverter.getValueAsRSBDateTime(v, null);
                }

            case Types.TIME:
                TimeParts t = (TimeParts)v;
                return TimeValue2.ofMillis(t.hours, t.minutes, t.seconds, t.fraction);

            case Types.TIMESTAMP:
                if (v instanceof DateTimeParts) {
                    DateTimeParts dtv = (DateTimeParts)v;
                    DateTimeValue dv = new DateTimeValue(
                        dtv.year,
                        dtv.month,
                        dtv.day,
                        dtv.hour,
                        dtv.minute,
                        dtv.second,
                        dtv.fraction);

                    // The offset is set to the local one, so the parts are read as local time.
                    dv.setOffset(dv.getLocalOffset());

                    return dv;
                }
                else if (v instanceof TimestampParts) {
                    // Example: seconds 1 and millis 500 give 621355968000000000 + 10000000 +
                    // 5000000 = 621355968015000000 ticks.
                    TimestampParts dt = (TimestampParts)v;
                    // 100ns ticks: the Unix epoch offset plus seconds and milliseconds
                    long ticks = 621355968000000000L +
                        dt.seconds * 1000L * 10000L +
                        dt.millis * 10000L;

                    return DateTimeValue.fromTicks(ticks, true);
                }
                else {
                    return valueConverter.getValueAsRSBDateTime(v, null);
                }

            case Types.INTEGER:
                return valueConverter.getValueAsInt(v, 0);

            case Types.SMALLINT:
                // Read as an int, then narrowed to short.
                return (short)valueConverter.getValueAsInt(v, 0);

            case Types.FLOAT:
                return valueConverter.getValueAsFloat(v, 0f);

            case Types.DECIMAL:
            case Types.NUMERIC:
                return valueConverter.getValueAsDecimal(v, null);

            case Types.DOUBLE:
                return valueConverter.getValueAsDouble(v, 0d);

            case Types.BOOLEAN:
                if (v instanceof byte[]) {
                    byte[] binVal = (byte[])v;

                    // The first byte decides the value; an empty array reads as false.
                    if (binVal.length > 0) {
                        v = binVal[0];
                    }
                    else {
                        v = false;
                    }
                }

                return valueConverter.getValueAsBoolean(v, false);

            case Types.TINYINT:
                return valueConverter.getValueAsByte(v, (byte)0);

            case Types.BINARY:
            case Types.VARBINARY:
            case Types.LONGVARBINARY:
            case Types.BLOB:
                if (v instanceof byte[]) {
                    return v;
                }
                else if (v instanceof String) {
                    // Strings are turned into bytes by StringUtils3.toBytes.
                    return StringUtils3.toBytes((String)v);
                }
                else {
                    return valueConverter.getValueAsBinary(v, null, null);
                }
        }

        return v;
    }

    @Override
    public int getColumnCount() {
        return columns.length;
    }

    @Override
    public int getRowsAffected() throws Exception {
        // Equals the number of rows next has returned so far.
        return rowsAffected;
    }

    /**
     * Does nothing; watchers are not kept.
     */
    @Override
    public void addNextPageWatcher(INextPageWatcher arg0) {

    }

    /**
     * The timestamp of the event whose rows are current, set in next when an event is taken; null
     * before the first one.
     */
    public Object getEventTimestamp() {
        return eventTimestamp;
    }

    /**
     * One of "I", "U" or "D", set with the rows of the current event; "D" goes with the deleted
     * flag set to true.
     */
    public Object getEventType() {
        return eventType;
    }
}
