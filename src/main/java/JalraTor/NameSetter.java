/*
 * Drives paged reads over two page providers. It registers itself in each provider's context and
 * routes calls to the primary or secondary provider by usePrimary. It asks the secondary provider
 * for pages by sending "CLIENTPAGE=offset:count" commands. Paging limits come from the secondary
 * provider's paging strategy, which also freezes the setters. Each getSettings call returns the
 * active provider's rows, issues page requests that were deferred for lack of free cursor slots,
 * and drops rows whose key repeats one seen at the ends of the previous batch.
 */
package JalraTor;

import cdata.sql.DbOptions;
import cdata.sql.SqlCollection;
import cdata.sql.SqlColumn;
import cdata.sql.SqlGeneralColumn;
import cdata.sql.SqlSelectStatement;
import cdata.sql.SqlStatement;
import cdata.sql.SqlWildcardColumn;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

public class NameSetter implements ManagedConnection, ExtendedMarker {
    private int offset = 0;
    /**
     * Cap on the total rows requested; requestPage applies it only when it is positive, so -1
     * means no cap.
     */
    private int maxRows = -1;
    /**
     * Rows per requested page; at the default of -1, requestPage sends nothing.
     */
    private int pageSize = -1;
    private int rowsIssued = 0;
    private boolean usePrimary = false;
    /**
     * Set only by the constructor, after it finds a paging strategy; once set, the setters throw.
     */
    private boolean configured = false;
    private boolean pendingReset; // no free slot was available, so pages are requested on the next fetch
    private AbstractPageProvider primaryProvider;
    private AbstractPageProvider secondaryProvider;
    private ConnectionContext connection;
    private static final String CLIENT_PAGE_PREFIX = "CLIENTPAGE=";
    public static final String CUSTOM_PREFIX = "CUSTOM:";
    private Exception lastException;
    private static final int DEFAULT_DUPLICATE_CHECK_COUNT = 100;
    private int duplicateCheckCount;
    /**
     * Keys from the previous batch; each recordKeys call replaces this with the keys of the
     * current batch.
     */
    private Hashtable<String, String> duplicateKeys;
    /**
     * Key column names or aliases used to build row keys; null turns duplicate detection off.
     */
    private ArrayList<String> columnNames;
    private Hashtable<String, CachedColumns> columnInfoByTable;

    public NameSetter(ConnectionContext connection, AbstractPageProvider primaryProvider, AbstractPageProvider secondaryProvider)
            throws ConnectorException {
        this.primaryProvider = primaryProvider;
        this.primaryProvider.context.storeValue("pageprovider", this);
        this.secondaryProvider = secondaryProvider;
        this.secondaryProvider.context.storeValue("pageprovider", this);
        this.connection = connection;
        duplicateKeys = new Hashtable<String, String>();
        // The property is parsed with 100 as the default.
        duplicateCheckCount = StringUtils3.parseInt(this.connection
                .getConnectionProperty("DUPLICATECHECKCOUNT"), DEFAULT_DUPLICATE_CHECK_COUNT);
        if (secondaryProvider.pagingStrategy != null) {
            pageSize = secondaryProvider.pagingStrategy.getPageSize();
            offset = secondaryProvider.pagingStrategy.getStart();
            maxRows = secondaryProvider.pagingStrategy.getLimit();
            configured = true;
            if (secondaryProvider.pagingStrategy.isCached()) {
                // A cached strategy gets its first pages requested immediately.
                fillPages(this.secondaryProvider);
            }
        }
    }

    /**
     * Reads the command format that requestPage writes. For "CLIENTPAGE=200:50" it stores 50 in
     * pageSize[0] when the array has room and returns 200. Input without the prefix, or without
     * exactly two parts, returns -1 and leaves pageSize untouched.
     */
    public static int parseClientPage(String value, int[] pageSize) throws ConnectorException {
        if (!value.startsWith(CLIENT_PAGE_PREFIX)) {
            return -1;
        }
        String[] parts = StringUtils3.split(value.substring(CLIENT_PAGE_PREFIX.length(), value.length()), true, ":");
        if (parts.length != 2) {
            return -1;
        }
        if (pageSize != null && pageSize.length > 0) {
            pageSize[0] = StringUtils3.parseInt(parts[1], -1);
        }
        return StringUtils3.parseInt(parts[0], -1);
    }

    /**
     * Like the other setters, this works only before configuration and throws a RuntimeException
     * after the constructor has adopted a paging strategy.
     */
    public void setPageSize(int pageSize) {
        if (configured) {
            throw new RuntimeException("This option can not be changed after the initial setup!");
        }
        this.pageSize = pageSize;
    }

    public void setOffset(int offset) {
        if (configured) {
            throw new RuntimeException("This option can not be changed after the initial setup!");
        }
        this.offset = offset;
    }

    public void setMaxRows(int maxRows) {
        if (configured) {
            throw new RuntimeException("This option can not be changed after the initial setup!");
        }
        this.maxRows = maxRows;
    }

    public void setUsePrimary(boolean usePrimary) {
        if (configured) {
            throw new RuntimeException("This feature is no longer supported in this mode.");
        }
        this.usePrimary = usePrimary;
    }

    /**
     * Empty commands are ignored. When usePrimary is set, commands go to the primary provider.
     * Otherwise any command other than a qualifying CUSTOM: one only triggers another round of
     * page requests.
     */
    @Override
    public void accept(String command) {
        if (StringUtils3.isNullOrEmpty(command)) {
            return;
        } else if (configured && secondaryProvider.pagingStrategy.supportsCustomPages()
                && StringUtils3.startsWith(command, CUSTOM_PREFIX, true)) {
            secondaryProvider.accept(command.substring(CUSTOM_PREFIX.length()));
        } else if (usePrimary) {
            primaryProvider.accept(command);
        } else {
            // The command text is not used on this path.
            fillPages(secondaryProvider);
        }
    }

    @Override
    public void open() throws Exception {
        primaryProvider.deactivate();
        primaryProvider.open();
        secondaryProvider.open();
    }

    @Override
    public boolean isReady()throws Exception {
        return usePrimary ? primaryProvider.isReady() : secondaryProvider.isReady();
    }

    @Override
    public String getServerVersion() throws Exception {
        return usePrimary ? primaryProvider.getServerVersion() : secondaryProvider.getServerVersion();
    }

    @Override
    public List<ResultRow> getSettings() throws Exception {
        List<ResultRow> results;
        try {
            results = usePrimary ? primaryProvider.getSettings() : secondaryProvider.getSettings();
        } catch (ConnectorException exp) {
            // A ConnectorException is absorbed only when it is caused by an InternalException and
            // ThrowsKeyNotFound is false; any other exception propagates.
            if (!StringUtils3.isCausedBy(exp, InternalException.class) || connection.getBooleanProperty("ThrowsKeyNotFound", false)) {
                throw exp;
            }
            if (isReady()) {
                // re-issue it
                results = getSettings();
            } else {
                results = new ArrayList<ResultRow>();
                // When the provider is not ready, an empty batch is returned and the failure is
                // kept for getLastError.
                lastException = exp;
            }
        }
        // Key columns are worked out only on the secondary path, and only until buildColumnNames
        // sets columnInfoByTable.
        if (columnInfoByTable == null && !usePrimary) {
            buildColumnNames();
        }
        if (pendingReset) {
            // request the pages that could not be requested earlier
            fillPages(usePrimary ? primaryProvider : secondaryProvider);
            pendingReset = false;
        }
        recordKeys(results);
        return results;
    }

    @Override
    public List<ResultRow> getDefaultSettings() throws Exception {
        return usePrimary ? primaryProvider.getDefaultSettings() : secondaryProvider.getDefaultSettings();
    }

    @Override
    public CachedColumns getResultSet() throws Exception {
        return usePrimary ? primaryProvider.getResultSet() : secondaryProvider.getResultSet();
    }

    @Override
    public Exception getLastError() {
        return lastException;
    }

    /**
     * Requests one page per free cursor slot while holding the cursor's monitor. For example, with
     * threadCount 4 and one active token, three pages are requested. With no free slot,
     * pendingReset defers the request to the next getSettings call. A provider that is not a
     * PageCursor2 gets a single page.
     */
    private void fillPages(AbstractPageProvider secondaryProvider) {
        if (this.secondaryProvider instanceof PageCursor2) {
            PageCursor2 cursor = (PageCursor2)secondaryProvider;
            synchronized (cursor) {
                int freeCount = cursor.threadCount - cursor.activeTokens.size();
                if (freeCount > 0) {
                    for (int x = 0; x < freeCount; x++) { // do this in a synchronized fashion
                        requestPage(secondaryProvider);
                    }
                } else {
                    pendingReset = true; // re-issue after current pages are complete
                }
            }
        } else {
            requestPage(secondaryProvider);
        }
    }

    /**
     * With pageSize 100, maxRows 250, rowsIssued 200 and offset 200, next is min(100, 50) = 50. It
     * sends "CLIENTPAGE=200:50" and moves both offset and rowsIssued to 250, after which next is 0
     * and nothing more is sent.
     */
    private void requestPage(AbstractPageProvider secondaryProvider) {
        int next = maxRows > 0 ? Math.min(pageSize, maxRows - rowsIssued) : pageSize;
        if (next > 0) {
            secondaryProvider.accept(StringUtils3.format(CLIENT_PAGE_PREFIX + "{0}:{1}", new String[] { offset + "", next + "" }));
            offset += next;
            rowsIssued += next;
        }
    }
    
    /**
     * Keeps each table's key columns in columnNames only if the select list covers every one of
     * them, either by a wildcard or by a general column with the same name ignoring case. One
     * uncovered key resets columnNames to null and ends the scan. columnNames also stays null when
     * no table has a key column, because it is created only when a key is found.
     */
    private void buildColumnNames() throws Exception {
        SqlStatement statement = secondaryProvider.query.getQuery().getStatement();

        // These early returns leave columnInfoByTable null, so getSettings tries again on its next
        // call.
        if (!(statement instanceof SqlSelectStatement) || connection.isKeyCheckDisabled()
                || statement == null) {
            return;
        }
        columnInfoByTable = connection.getTableColumnInfos(statement);
        Enumeration tables = columnInfoByTable.keys();

        boolean find = true;
        // collect the key columns of each table and verify that they are selected
        while (tables.hasMoreElements() && find) {
            String table = (String)tables.nextElement();
            CachedColumns columnInfo = columnInfoByTable.get(table);

            Vector<String> keyNames = new Vector<String>();
            for (int n = 0; n < columnInfo.size(); n++) {
                if (columnInfo.isKey(n)) {
                    if (columnNames == null) {
                        columnNames = new ArrayList<String>();
                    }
                    keyNames.add(columnInfo.getColumnName(n));
                }
            }

            for (int i = 0; i < keyNames.size(); i++) {
                // run through and make sure we are selecting all the key names
                boolean selected = false;
                String columnName = keyNames.get(i);
                SqlCollection columns = statement.getColumns();
                
                for (int c = 0; c < columns.size(); c++) {
                    SqlColumn column = (SqlColumn) columns.get(c);
                    // A wildcard marks the key as covered, but the scan continues, so a later
                    // matching column can still substitute its alias.
                    if (column instanceof SqlWildcardColumn) {
                        selected = true;
                    } else if (column instanceof SqlGeneralColumn && StringUtils3.equalsIgnoreCase(columnName, column.getColumnName())) {
                        if (connection.isOptionEnabled(DbOptions.SourceResolvesAliases)) {
                            // The alias is stored in keyNames and is the name added to
                            // columnNames.
                            keyNames.setElementAt(column.getAlias(), i);
                        }
                        selected = true;
                        break;
                    }
                }
                if (!selected) {
                    columnNames = null;
                    find = false;
                    break;
                } else {
                    columnNames.add(keyNames.get(i));
                }
            }
        }
    }

    /**
     * Checks only the first and the last duplicateCheckCount/2 rows against the previous batch's
     * keys, and does not compare rows within one batch. With the default of 100 and 120 rows,
     * indexes 0 to 49 and then 70 to 119 are checked. With 80 rows, the second pass starts at 30
     * and revisits 30 to 49. With 30 rows, the second pass starts at 50 and does nothing.
     */
    private void recordKeys(List<ResultRow> results) throws Exception {
        if (columnNames == null || results == null || duplicateCheckCount <= 0) {
            return;
        }
        Hashtable<String, String> newKeyList = new Hashtable<String, String>();
        // go ahead and record all the keys.

        for (int count = 0; count < results.size() && count < duplicateCheckCount / 2; count++) {
            int before = results.size();
            recordRowKey(results, count, newKeyList);
            if (results.size() < before) {
                count--;
            }
        }

        int lastItLoc = duplicateCheckCount / 2;
        if (results.size() >= lastItLoc) {
            lastItLoc = results.size() - lastItLoc;
        }

        for (int lastIt = lastItLoc; lastIt < results.size(); lastIt++) {
            int before = results.size();
            recordRowKey(results, lastIt, newKeyList);
            if (results.size() < before) {
                lastIt--;
            }
        }

        // swap the list.
        duplicateKeys = newKeyList;

    }

    private void recordRowKey(List<ResultRow> results, int count, Hashtable<String, String> newKeyList) throws Exception {
        ResultRow row = results.get(count);
        if (StringUtils3.parseBoolean(row.getAttribute("@isschema"), false) == true) {
            // this is information only. skip it
            return;
        }

        boolean atLeastOneNotEmpty = false;
        StringBuilder buff = new StringBuilder();

        for (int x1 = 0; x1 < columnNames.size(); x1++) {
            String val = row.getAttribute(columnNames.get(x1));
            if (!StringUtils3.isNullOrEmpty(val)) {
                atLeastOneNotEmpty = true;
                buff.append(val);
            }
        }
        if (atLeastOneNotEmpty) {
            String key = buff.toString();
            if (duplicateKeys.containsKey(key)) {
                // Removing a row shifts the indexes the caller's loop uses, so the caller steps
                // back one index.
                results.remove(row);
            } else {
                newKeyList.put(key, key);
            }
        }
    }
}
