package JalraTor;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Reads the events of a MySQL binlog file (format version 4) one at a time. Table map events are
 * kept, so that each row event can be matched with its table; the row images of a row event are
 * decoded only when the caller accepts it, and the next readEvent moves on whether the event was
 * accepted, skipped or left alone. With a start position, the events that begin before it are
 * read for their table maps but not returned.
 */
public class BinlogReader {
    private static final String TAG = "[MySQLBinlog]";
    private static final byte[] MAGIC = { (byte)0xfe, 0x62, 0x69, 0x6e };
    private static final int HEADER_LENGTH = 19;

    private static final int ROTATE_EVENT = 4;
    private static final int FORMAT_DESCRIPTION_EVENT = 15;
    private static final int TABLE_MAP_EVENT = 19;
    private static final int ARTIFICIAL_FLAG = 0x20;

    private static final int CHECKSUM_OFF = 0;
    private static final int CHECKSUM_CRC32 = 1;
    private static final int CHECKSUM_UNDEFINED = 255;

    private static final int TYPE_DECIMAL = 0;
    private static final int TYPE_TINY = 1;
    private static final int TYPE_SHORT = 2;
    private static final int TYPE_LONG = 3;
    private static final int TYPE_FLOAT = 4;
    private static final int TYPE_DOUBLE = 5;
    private static final int TYPE_NULL = 6;
    private static final int TYPE_TIMESTAMP = 7;
    private static final int TYPE_LONGLONG = 8;
    private static final int TYPE_INT24 = 9;
    private static final int TYPE_DATE = 10;
    private static final int TYPE_TIME = 11;
    private static final int TYPE_DATETIME = 12;
    private static final int TYPE_YEAR = 13;
    private static final int TYPE_VARCHAR = 15;
    private static final int TYPE_BIT = 16;
    private static final int TYPE_TIMESTAMP2 = 17;
    private static final int TYPE_DATETIME2 = 18;
    private static final int TYPE_TIME2 = 19;
    private static final int TYPE_JSON = 245;
    private static final int TYPE_NEWDECIMAL = 246;
    private static final int TYPE_ENUM = 247;
    private static final int TYPE_SET = 248;
    private static final int TYPE_TINY_BLOB = 249;
    private static final int TYPE_MEDIUM_BLOB = 250;
    private static final int TYPE_LONG_BLOB = 251;
    private static final int TYPE_BLOB = 252;
    private static final int TYPE_VAR_STRING = 253;
    private static final int TYPE_STRING = 254;
    private static final int TYPE_GEOMETRY = 255;

    private static final int[] DIG2BYTES = { 0, 1, 1, 2, 2, 3, 3, 4, 4, 4 };

    private DataInputStream input;
    private long startPosition = -1;
    private boolean enabled;
    private boolean formatRead;
    private int checksumLength;
    private int tableIdLength = 6;
    private long position;
    private final HashMap<Long, TableMapEvent> tableMaps = new HashMap<Long, TableMapEvent>();

    private RowsEvent pendingEvent;
    private byte[] pendingBody;

    /**
     * Opens the file and checks its magic number. A position above 0 is where the caller wants
     * to start: events that begin before it are not returned.
     */
    public void open(String path, long startPosition) throws Exception {
        File file = new File(path);
        if (!file.exists()) {
            throw new ConnectorException(TAG, ErrorMessages4.FILE_NOT_FOUND + path);
        }
        if (file.length() == 0) {
            throw new ConnectorException(TAG, ErrorMessages4.FILE_EMPTY + path);
        }
        open(new FileInputStream(file), startPosition);
    }

    void open(InputStream stream, long startPosition) throws Exception {
        this.input = new DataInputStream(new BufferedInputStream(stream));
        this.startPosition = startPosition;
        this.formatRead = false;
        this.checksumLength = 0;
        this.tableMaps.clear();
        byte[] magic = new byte[MAGIC.length];
        try {
            this.input.readFully(magic);
        } catch (EOFException e) {
            throw new ConnectorException(TAG, ErrorMessages4.NOT_BINLOG_FILE);
        }
        for (int i = 0; i < MAGIC.length; i++) {
            if (magic[i] != MAGIC[i]) {
                throw new ConnectorException(TAG, ErrorMessages4.NOT_BINLOG_FILE);
            }
        }
        this.position = MAGIC.length;
    }

    /**
     * While enabled, accepting a row event decodes its row images; otherwise they stay empty.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * The position after the last event read, where reading would go on.
     */
    public long getPosition() {
        return this.position;
    }

    public TableMapEvent getTableMap(long tableId) {
        return this.tableMaps.get(tableId);
    }

    /**
     * The next event, or null at the end of the file.
     */
    public BinlogEvent readEvent() throws Exception {
        this.pendingEvent = null;
        this.pendingBody = null;
        while (true) {
            byte[] header = new byte[HEADER_LENGTH];
            int read = readBytes(header);
            if (read == 0) {
                return null;
            }
            if (read < HEADER_LENGTH) {
                throw new ConnectorException(TAG, ErrorMessages4.BUFFER_INSUFFICIENT);
            }
            ByteReader h = new ByteReader(header, 0, HEADER_LENGTH);
            long timestamp = h.readLong(4);
            int type = h.readInt(1);
            long serverId = h.readLong(4);
            long eventSize = h.readLong(4);
            long logPos = h.readLong(4);
            int flags = h.readInt(2);
            if (eventSize < HEADER_LENGTH || eventSize > Integer.MAX_VALUE) {
                throw new ConnectorException(TAG, ErrorMessages4.INVALID_EVENT_SIZE + eventSize);
            }
            byte[] body = new byte[(int)eventSize - HEADER_LENGTH];
            if (readBytes(body) < body.length) {
                throw new ConnectorException(TAG, ErrorMessages4.BUFFER_INSUFFICIENT);
            }
            boolean artificial = (flags & ARTIFICIAL_FLAG) != 0 || logPos == 0;
            if (!artificial) {
                this.position = logPos;
            }

            if (!this.formatRead) {
                if (type == ROTATE_EVENT && artificial) {
                    continue;
                }
                if (type != FORMAT_DESCRIPTION_EVENT) {
                    throw new ConnectorException(TAG, ErrorMessages4.UNEXPECTED_FIRST_EVENT + type);
                }
            }
            boolean beforeStart = this.startPosition > 0 && logPos - eventSize < this.startPosition;
            int length = body.length - (type == FORMAT_DESCRIPTION_EVENT ? 0 : this.checksumLength);
            BinlogEvent event;
            if (type == FORMAT_DESCRIPTION_EVENT) {
                readFormatDescription(body);
                event = new BinlogEvent();
            } else if (type == TABLE_MAP_EVENT) {
                event = readTableMap(body, length);
            } else if (type == ROTATE_EVENT) {
                if (artificial) {
                    continue;
                }
                RotateEvent rotate = new RotateEvent();
                ByteReader r = new ByteReader(body, 0, length);
                rotate.position = r.readLong(8);
                rotate.label = StringUtils3.bytesToString(r.readBytes(length - 8));
                event = rotate;
            } else if (isRowsEvent(type)) {
                RowsEvent rows = new RowsEvent();
                ByteReader r = new ByteReader(body, 0, length);
                rows.tableId = r.readLong(this.tableIdLength);
                event = rows;
                if (!beforeStart) {
                    this.pendingEvent = rows;
                    this.pendingBody = body;
                }
            } else {
                event = new BinlogEvent();
            }
            event.eventType = type;
            event.timestamp = timestamp;
            event.serverId = serverId;
            event.eventSize = (int)eventSize;
            event.logPos = logPos;
            event.flags = flags;
            if (beforeStart) {
                continue;
            }
            return event;
        }
    }

    /**
     * Decodes the row images of the row event that readEvent returned last.
     */
    public void acceptEvent() throws Exception {
        RowsEvent event = this.pendingEvent;
        byte[] body = this.pendingBody;
        this.pendingEvent = null;
        this.pendingBody = null;
        if (event == null) {
            return;
        }
        event.rows = new ArrayList<Object[]>();
        boolean update = event.eventType == 21 || event.eventType == 24 || event.eventType == 31;
        if (update) {
            event.updatedRows = new ArrayList<Object[]>();
        }
        if (!this.enabled) {
            return;
        }
        TableMapEvent table = this.tableMaps.get(event.tableId);
        ByteReader r = new ByteReader(body, 0, body.length - this.checksumLength);
        r.skip(this.tableIdLength + 2);
        if (event.eventType >= 30) {
            int extraLength = r.readInt(2);
            r.skip(extraLength - 2);
        }
        int columnCount = (int)r.readLengthEncoded();
        boolean[] present = r.readBitmap(columnCount);
        boolean[] presentAfter = update ? r.readBitmap(columnCount) : null;
        while (r.remaining() > 0) {
            event.rows.add(readRow(r, table, columnCount, present));
            if (update) {
                event.updatedRows.add(readRow(r, table, columnCount, presentAfter));
            }
        }
    }

    /**
     * Leaves the row images of the row event that readEvent returned last undecoded.
     */
    public void skipEvent() {
        this.pendingEvent = null;
        this.pendingBody = null;
    }

    public void close() throws IOException {
        this.pendingEvent = null;
        this.pendingBody = null;
        if (this.input != null) {
            this.input.close();
            this.input = null;
        }
    }

    private static boolean isRowsEvent(int type) {
        return (type >= 20 && type <= 25) || (type >= 30 && type <= 32);
    }

    private int readBytes(byte[] buffer) throws IOException {
        int total = 0;
        while (total < buffer.length) {
            int n = this.input.read(buffer, total, buffer.length - total);
            if (n < 0) {
                break;
            }
            total += n;
        }
        return total;
    }

    /**
     * The format description: binlog version, server version, creation time, header length and
     * the post-header length of each event type, then, from MySQL 5.6.1 on, the checksum
     * algorithm and the event's own checksum.
     */
    private void readFormatDescription(byte[] body) throws Exception {
        ByteReader r = new ByteReader(body, 0, body.length);
        r.skip(2);
        String serverVersion = StringUtils3.bytesToString(r.readBytes(50)).trim();
        r.skip(4);
        r.readInt(1);
        int postHeaderStart = r.offset;
        int checksum = hasChecksumAlgorithm(serverVersion) ? body[body.length - 5] & 0xff : CHECKSUM_OFF;
        if (checksum == CHECKSUM_CRC32) {
            this.checksumLength = 4;
        } else if (checksum == CHECKSUM_OFF || checksum == CHECKSUM_UNDEFINED) {
            this.checksumLength = 0;
        } else {
            throw new ConnectorException(TAG, ErrorMessages4.UNKNOWN_CHECKSUM + checksum);
        }
        int tableMapIndex = postHeaderStart + TABLE_MAP_EVENT - 1;
        this.tableIdLength = tableMapIndex < body.length && body[tableMapIndex] == 6 ? 4 : 6;
        this.formatRead = true;
    }

    private static boolean hasChecksumAlgorithm(String serverVersion) {
        String[] parts = serverVersion.split("[.-]");
        int[] version = new int[3];
        for (int i = 0; i < 3 && i < parts.length; i++) {
            String digits = parts[i].replaceAll("[^0-9].*$", "");
            version[i] = digits.isEmpty() ? 0 : Integer.parseInt(digits);
        }
        return version[0] > 5 || (version[0] == 5 && (version[1] > 6 || (version[1] == 6 && version[2] >= 1)));
    }

    private TableMapEvent readTableMap(byte[] body, int length) throws Exception {
        ByteReader r = new ByteReader(body, 0, length);
        TableMapEvent event = new TableMapEvent();
        event.tableId = r.readLong(this.tableIdLength);
        r.skip(2);
        event.Name = StringUtils3.bytesToString(r.readBytes(r.readInt(1)));
        r.skip(1);
        event.Label = StringUtils3.bytesToString(r.readBytes(r.readInt(1)));
        r.skip(1);
        int columnCount = (int)r.readLengthEncoded();
        event.columnTypes = new int[columnCount];
        for (int i = 0; i < columnCount; i++) {
            event.columnTypes[i] = r.readInt(1);
        }
        r.readLengthEncoded();
        event.columnMeta = new int[columnCount];
        for (int i = 0; i < columnCount; i++) {
            event.columnMeta[i] = readMetadata(r, event.columnTypes[i]);
        }
        this.tableMaps.put(event.tableId, event);
        return event;
    }

    private static int readMetadata(ByteReader r, int type) throws Exception {
        switch (type) {
            case TYPE_FLOAT:
            case TYPE_DOUBLE:
            case TYPE_BLOB:
            case TYPE_TINY_BLOB:
            case TYPE_MEDIUM_BLOB:
            case TYPE_LONG_BLOB:
            case TYPE_GEOMETRY:
            case TYPE_JSON:
            case TYPE_TIMESTAMP2:
            case TYPE_DATETIME2:
            case TYPE_TIME2:
                return r.readInt(1);
            case TYPE_VARCHAR:
            case TYPE_VAR_STRING:
                return r.readInt(2);
            case TYPE_BIT:
            case TYPE_NEWDECIMAL:
            case TYPE_STRING:
            case TYPE_ENUM:
            case TYPE_SET:
                return (r.readInt(1) << 8) | r.readInt(1);
            default:
                return 0;
        }
    }

    private Object[] readRow(ByteReader r, TableMapEvent table, int columnCount, boolean[] present) throws Exception {
        Object[] row = new Object[columnCount];
        int presentCount = 0;
        for (boolean p : present) {
            if (p) {
                presentCount++;
            }
        }
        boolean[] nulls = r.readBitmap(presentCount);
        int index = 0;
        for (int i = 0; i < columnCount; i++) {
            if (!present[i]) {
                continue;
            }
            if (!nulls[index++]) {
                row[i] = readValue(r, table.columnTypes[i], table.columnMeta[i]);
            }
        }
        return row;
    }

    /**
     * One column value of a row image, by the column's type and metadata.
     */
    static Object readValue(ByteReader r, int type, int meta) throws Exception {
        int length = 0;
        if (type == TYPE_STRING && meta >= 256) {
            int realType = meta >> 8;
            if ((realType & 0x30) != 0x30) {
                length = (meta & 0xff) | (((realType & 0x30) ^ 0x30) << 4);
                type = realType | 0x30;
            } else {
                length = meta & 0xff;
                type = realType;
            }
        }
        switch (type) {
            case TYPE_TINY:
                return (int)(byte)r.readInt(1);
            case TYPE_SHORT:
                return (int)(short)r.readInt(2);
            case TYPE_INT24:
                return (r.readInt(3) << 8) >> 8;
            case TYPE_LONG:
                return (int)r.readLong(4);
            case TYPE_LONGLONG:
                return r.readLong(8);
            case TYPE_FLOAT:
                return Float.intBitsToFloat((int)r.readLong(4));
            case TYPE_DOUBLE:
                return Double.longBitsToDouble(r.readLong(8));
            case TYPE_NEWDECIMAL:
                return readDecimal(r, meta >> 8, meta & 0xff);
            case TYPE_YEAR: {
                int year = r.readInt(1);
                return year == 0 ? 0 : 1900 + year;
            }
            case TYPE_DATE: {
                int value = r.readInt(3);
                return new DateTimeParts(value >> 9, (value >> 5) & 0x0f, value & 0x1f, 0, 0, 0, 0);
            }
            case TYPE_TIME: {
                int value = (r.readInt(3) << 8) >> 8;
                int abs = Math.abs(value);
                return new TimeParts(abs / 10000, (abs % 10000) / 100, abs % 100, 0);
            }
            case TYPE_TIME2: {
                long packed = readTime2(r, meta);
                long abs = Math.abs(packed);
                long hms = abs >> 24;
                return new TimeParts((int)((hms >> 12) & 0x3ff), (int)((hms >> 6) & 0x3f), (int)(hms & 0x3f), (int)((abs & 0xffffff) / 1000));
            }
            case TYPE_DATETIME: {
                long value = r.readLong(8);
                long date = value / 1000000L;
                long time = value % 1000000L;
                return new DateTimeParts((int)(date / 10000), (int)((date % 10000) / 100), (int)(date % 100),
                        (int)(time / 10000), (int)((time % 10000) / 100), (int)(time % 100), 0);
            }
            case TYPE_DATETIME2: {
                long value = r.readBigEndian(5) - 0x8000000000L;
                long micros = readFraction(r, meta);
                long yearMonth = (value >> 22) & 0x1ffff;
                return new DateTimeParts((int)(yearMonth / 13), (int)(yearMonth % 13), (int)((value >> 17) & 0x1f),
                        (int)((value >> 12) & 0x1f), (int)((value >> 6) & 0x3f), (int)(value & 0x3f), (int)(micros / 1000));
            }
            case TYPE_TIMESTAMP:
                return new TimestampParts(r.readLong(4), 0);
            case TYPE_TIMESTAMP2: {
                long seconds = r.readBigEndian(4);
                return new TimestampParts(seconds, (int)(readFraction(r, meta) / 1000));
            }
            case TYPE_VARCHAR:
            case TYPE_VAR_STRING:
                return r.readBytes(meta < 256 ? r.readInt(1) : r.readInt(2));
            case TYPE_STRING:
                return r.readBytes(length < 256 ? r.readInt(1) : r.readInt(2));
            case TYPE_ENUM:
                return r.readInt(length);
            case TYPE_SET:
                return r.readLong(length);
            case TYPE_BIT: {
                int bytes = (meta & 0xff) + ((meta >> 8) > 0 ? 1 : 0);
                return r.readBytes(bytes);
            }
            case TYPE_BLOB:
            case TYPE_TINY_BLOB:
            case TYPE_MEDIUM_BLOB:
            case TYPE_LONG_BLOB:
            case TYPE_GEOMETRY:
            case TYPE_JSON:
                if (meta < 1 || meta > 4) {
                    throw new ConnectorException(TAG, ErrorMessages4.INVALID_BINARY_LENGTH + type);
                }
                return r.readBytes((int)r.readLong(meta));
            case TYPE_NULL:
                return null;
            case TYPE_DECIMAL:
            default:
                throw new ConnectorException(TAG, ErrorMessages4.UNKNOWN_MYSQL_TYPE + type);
        }
    }

    /**
     * The fractional seconds of a TIME2, DATETIME2 or TIMESTAMP2 value, in microseconds: (fsp+1)/2
     * bytes holding fsp digits.
     */
    private static long readFraction(ByteReader r, int fsp) throws Exception {
        int bytes = (fsp + 1) / 2;
        if (bytes == 0) {
            return 0;
        }
        long value = r.readBigEndian(bytes);
        for (int i = bytes * 2; i < 6; i++) {
            value *= 10;
        }
        return value;
    }

    /**
     * A TIME2 value as hours, minutes and seconds shifted left 24 bits plus microseconds, negative
     * for a negative time. The stored integer and fraction parts are offset so that they sort as
     * unsigned bytes; a negative time with a fraction borrows one second from its integer part.
     */
    private static long readTime2(ByteReader r, int fsp) throws Exception {
        switch ((fsp + 1) / 2) {
            case 1:
            case 2: {
                int size = (fsp + 1) / 2;
                long integer = r.readBigEndian(3) - 0x800000L;
                long fraction = r.readBigEndian(size);
                if (integer < 0 && fraction > 0) {
                    integer++;
                    fraction -= 1L << (8 * size);
                }
                return (integer << 24) + fraction * (size == 1 ? 10000 : 100);
            }
            case 3:
                return r.readBigEndian(6) - 0x800000000000L;
            default:
                return (r.readBigEndian(3) - 0x800000L) << 24;
        }
    }

    /**
     * A DECIMAL in MySQL's binary form: groups of nine digits in four bytes, big-endian, the
     * leading and trailing groups shorter, the sign in the top bit of the first byte and negative
     * values stored inverted.
     */
    static BigDecimal readDecimal(ByteReader r, int precision, int scale) throws Exception {
        int integral = precision - scale;
        int fullIntegral = integral / 9;
        int partialIntegral = integral % 9;
        int fullFraction = scale / 9;
        int partialFraction = scale % 9;
        int size = fullIntegral * 4 + DIG2BYTES[partialIntegral] + fullFraction * 4 + DIG2BYTES[partialFraction];
        byte[] bytes = r.readBytes(size);
        boolean positive = (bytes[0] & 0x80) != 0;
        bytes[0] ^= 0x80;
        if (!positive) {
            for (int i = 0; i < bytes.length; i++) {
                bytes[i] ^= 0xff;
            }
        }
        ByteReader d = new ByteReader(bytes, 0, bytes.length);
        StringBuilder sb = new StringBuilder(positive ? "" : "-");
        sb.append(partialIntegral > 0 ? d.readBigEndian(DIG2BYTES[partialIntegral]) : 0);
        for (int i = 0; i < fullIntegral; i++) {
            sb.append(String.format("%09d", d.readBigEndian(4)));
        }
        if (scale > 0) {
            sb.append('.');
            for (int i = 0; i < fullFraction; i++) {
                sb.append(String.format("%09d", d.readBigEndian(4)));
            }
            if (partialFraction > 0) {
                sb.append(String.format("%0" + partialFraction + "d", d.readBigEndian(DIG2BYTES[partialFraction])));
            }
        }
        return new BigDecimal(sb.toString());
    }

    /**
     * Reads little-endian integers, big-endian ones, length-encoded integers and bitmaps from
     * part of a buffer.
     */
    static class ByteReader {
        private final byte[] buffer;
        private int offset;
        private final int end;

        ByteReader(byte[] buffer, int offset, int length) {
            this.buffer = buffer;
            this.offset = offset;
            this.end = offset + length;
        }

        int remaining() {
            return this.end - this.offset;
        }

        private void require(int count) throws ConnectorException {
            if (count < 0 || this.offset + count > this.end) {
                throw new ConnectorException(TAG, ErrorMessages4.BUFFER_INSUFFICIENT);
            }
        }

        void skip(int count) throws ConnectorException {
            require(count);
            this.offset += count;
        }

        int readInt(int count) throws ConnectorException {
            return (int)readLong(count);
        }

        long readLong(int count) throws ConnectorException {
            require(count);
            long value = 0;
            for (int i = 0; i < count; i++) {
                value |= (long)(this.buffer[this.offset + i] & 0xff) << (8 * i);
            }
            this.offset += count;
            return value;
        }

        long readBigEndian(int count) throws ConnectorException {
            require(count);
            long value = 0;
            for (int i = 0; i < count; i++) {
                value = (value << 8) | (this.buffer[this.offset + i] & 0xff);
            }
            this.offset += count;
            return value;
        }

        byte[] readBytes(int count) throws ConnectorException {
            require(count);
            byte[] bytes = new byte[count];
            System.arraycopy(this.buffer, this.offset, bytes, 0, count);
            this.offset += count;
            return bytes;
        }

        long readLengthEncoded() throws ConnectorException {
            int first = readInt(1);
            if (first < 0xfb) {
                return first;
            } else if (first == 0xfc) {
                return readLong(2);
            } else if (first == 0xfd) {
                return readLong(3);
            } else if (first == 0xfe) {
                return readLong(8);
            }
            throw new ConnectorException(TAG, ErrorMessages4.INVALID_LENGTH_INT);
        }

        boolean[] readBitmap(int bits) throws ConnectorException {
            byte[] bytes = readBytes((bits + 7) / 8);
            boolean[] set = new boolean[bits];
            for (int i = 0; i < bits; i++) {
                set[i] = (bytes[i / 8] & (1 << (i % 8))) != 0;
            }
            return set;
        }
    }
}
