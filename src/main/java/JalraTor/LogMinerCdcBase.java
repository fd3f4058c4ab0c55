/*
 * Drives Oracle LogMiner as a change source for one table. initialize derives a start SCN from the
 * supplied log positions and the archived logs. It then either records a current end SCN or starts
 * a LogMiner session, and stores the range in fields that the position getters return.
 * executeQuery rewrites the caller's SELECT into the subclass's buildQuery text, binds the SCN
 * lower bound taken from its WHERE clause, checks for dictionary changes and wraps the rows in a
 * CachedResultSet. The connection's logModeInfo is shared state: in a non-root CDB container the
 * session moves to CDB$ROOT with containerSwitched set, and initialize or release switch it back,
 * so initialize comes first and release follows each query.
 */
package JalraTor;

import cdata.sql.ColumnInfo;
import cdata.sql.IDataStatement;
import cdata.sql.IResultSet;
import cdata.sql.PrimaryKeyInfo;
import cdata.sql.QueryParameter;
import cdata.sql.QueryParameterCollection;
import cdata.sql.RebuildOptions;
import cdata.sql.SQLQuery;
import cdata.sql.SqlBuilder;
import cdata.sql.SqlCollection;
import cdata.sql.SqlColumn;
import cdata.sql.SqlConditionNode;
import cdata.sql.SqlGeneralColumn;
import cdata.sql.SqlParser;
import cdata.sql.SqlQueryStatement;
import cdata.sql.SqlTable;
import cdata.sql.SqlValueExpression;
import cdata.sql.SqlWildcardColumn;
import cdata.sql.TableInfo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Base for Oracle LogMiner change capture. initialize fixes a start and end SCN, and
 * executeQuery rewrites a SELECT into the subclass's LogMiner query. The table must have a
 * primary key.
 */
abstract class LogMinerCdcBase implements BinlogSource {
    /**
     * Name of the checkpoint column reported to callers, and also the column whose WHERE-clause
     * value executeQuery reads as the lower bound.
     */
    protected static String SCN_COLUMN = "SCN";
    protected static final int MODE_FIRST = 0;
    protected static final int MODE_SECOND = 1;
    protected static final int MODE_THIRD = 2;
    /**
     * Start position used when no log positions are supplied; initialize never starts LogMiner
     * while the start equals this value.
     */
    private static String ZERO_SCN = "0";
    /**
     * startLogMiner passes 3 as each ADD_LOGFILE call's OPTIONS, and START_LOGMNR_OPTIONS_BASE
     * plus START_OPTION_OFFSET, 16 + 2 = 18, as START_LOGMNR's OPTIONS.
     */
    private static int ADD_LOGFILE_OPTIONS = 3;
    private static int START_LOGMNR_OPTIONS_BASE = 16;
    private static int START_OPTION_OFFSET = 2;
    /**
     * Container the session is switched to before LogMiner work when the connection sits in a
     * non-root container of a CDB.
     */
    private static String ROOT_CONTAINER = "CDB$ROOT";
    protected OracleOciConnector connection = null;
    /**
     * Log positions handed to initialize; empty until then, and scanned by findMinScn when
     * snapping the start position to a listed value.
     */
    private ArrayList<Object> logFiles = new ArrayList();
    private boolean enabled = true;
    /**
     * Both bounds are set by initialize; endPosition stays null when LogMiner is started instead
     * of taking a current end SCN.
     */
    private String startPosition;
    private String endPosition;

    public LogMinerCdcBase(OracleOciConnector connection) {
        this.connection = connection;
    }

    @Override
    public void initialize(ArrayList<Object> logFiles, Object tagContext) throws Exception {
        // With positions given, the smallest listed SCN (findMinScn with no lower bound) is
        // raised, when needed, to the oldest log still available.
        if (logFiles != null && logFiles.size() != 0) {
            this.logFiles = logFiles;
            this.startPosition = this.findStartPosition(this.findMinScn(this.logFiles, null));
        } else {
            this.startPosition = ZERO_SCN;
        }

        // Passing the tag straight through: a null tag, or a start SCN above the tag, selects
        // SCOPE_2 and only a fixed end SCN is recorded.
        int retcode = this.comparePosition(null, null, null, tagContext);
        if (retcode == JdbcDataAccess.SCOPE_2) {
            // The end bound is one below the current SCN; see getCurrentEndScn.
            this.endPosition = this.getCurrentEndScn();
        } else {
            this.endPosition = null;
            // The session is started only once and never for the zero start position; an already
            // running session is reused as it is.
            if (!this.isLogMinerStarted() && !StringUtils3.equalsIgnoreCase(this.startPosition, ZERO_SCN)) {
                if (this.connection.logModeInfo.isCdb && !this.connection.logModeInfo.isRootContainer) {
                    this.switchContainer(ROOT_CONTAINER);
                    this.connection.logModeInfo.containerSwitched = true;
                }

                // The redo files are those whose range ends after the start SCN; an unparseable
                // start position falls back to 1 as STARTSCN.
                this.startLogMiner(this.getRedoLogFiles(this.startPosition), StringUtils3.parseLong(this.startPosition, 1L) + "");
            }

            // Switches back as soon as LogMiner is started, so the session is left in its own
            // container after initialize.
            if (this.connection.logModeInfo.containerSwitched) {
                this.switchContainer(this.connection.logModeInfo.containerName);
                this.connection.logModeInfo.containerSwitched = false;
            }

        }
    }

    @Override
    public String getStartPosition(String tableSchema, String tableName, String tableCorrelationName) throws Exception {
        return this.startPosition;
    }

    @Override
    public String getEndPosition(String tableSchema, String tableName, String tableCorrelationName) throws Exception {
        return this.endPosition;
    }

    @Override
    public String getCheckColumnName(String tableSchema, String tableName, String tableCorrelationName) throws Exception {
        return SCN_COLUMN;
    }

    @Override
    public IResultSet executeQuery(IDataStatement statement, QueryParameterCollection parameters) throws Exception {
        // When the statement carries no SELECT, rs and columns stay null and an empty wrapper is
        // returned without touching the database.
        IResultSet rs = null;
        TableInfo[] tables = null;
        ColumnInfo[] columns = null;
        boolean useSelectAll = false;
        ArrayList<String> semiColumnNames = null;
        if (statement != null && statement.getQuery() != null && statement.getQuery().getQuery() != null && statement.getQuery().getQuery().getSelect() != null) {
            SqlQueryStatement sqlStatement = statement.getQuery().getQuery().getSelect();
            SqlCollection<SqlColumn> selectColumns = sqlStatement.getColumns();
            SqlTable sourceTable = sqlStatement.getTable();
            // Exactly one matching table is required; zero matches or an ambiguous name both fail.
            tables = this.connection.getTables(sourceTable.getCatalog(), sourceTable.getSchema(), sourceTable.getName(), new String[]{"table"});
            if (tables == null || tables.length != 1) {
                throw new ConnectorException("[Oracle CDC]", StringUtils3.format("The table {0} does not exist.", new Object[]{sourceTable.getName()}));
            }

            String tableSchema = tables[0].getSchemaName();
            String tableName = tables[0].getTableName();
            columns = this.connection.getColumns(null, tableSchema, tableName, null);
            int i;
            // A lone * is expanded in place into each column of the table in metadata order, and
            // useSelectAll tells buildQuery the caller asked for all columns.
            if (selectColumns.size() == 1 && selectColumns.get(0) instanceof SqlWildcardColumn) {
                useSelectAll = true;
                selectColumns.clear();
                for(i = 0; i < columns.length; ++i) {
                    selectColumns.add(new SqlGeneralColumn(columns[i].getColumnName()));
                }
            }

            SqlColumn column;
            // semiColumnNames remains null when the SELECT names no columns, and is passed to
            // buildQuery that way.
            if (selectColumns.size() > 0) {
                semiColumnNames = new ArrayList(selectColumns.size());

                for(i = 0; i < selectColumns.size(); ++i) {
                    column = selectColumns.get(i);
                    semiColumnNames.add(column.getColumnName());
                }
            }

            SqlConditionNode rangeConditionNode = sqlStatement.getCriteria();
            PrimaryKeyInfo[] primaryKeys = this.connection.getPrimaryKeys(null, tableSchema, tableName);
            // Tables without a primary key are refused outright; the key list goes to buildQuery.
            if (primaryKeys != null && primaryKeys.length != 0) {
                String query = this.buildQuery(tableSchema, tableName, semiColumnNames, primaryKeys, columns, useSelectAll);
                // The caller's statement object is overwritten with the rebuilt LogMiner query, so
                // later work on it, including the exceptions below, sees the new text.
                statement.setQuery(new SQLQuery(SqlParser.Parse(this.buildSql(query)), 1));
                QueryParameterCollection semiParamCollection = new QueryParameterCollection();
                QueryParameter lowerBoundParam = null;
                // The SCN lower bound can only come from a WHERE clause, so a query without
                // criteria fails here.
                if (rangeConditionNode == null) {
                    throw new ConnectorException("[Oracle CDC]", "Failed to get the start SCN");
                }

                // Looks up the value compared against the SCN column in the criteria and resolves
                // it against the caller's parameters, for example a bound parameter or a literal.
                lowerBoundParam = ConnectionStringParser.resolveParameter(parameters, (SqlValueExpression)ConnectionStringParser.findCriteriaValue(rangeConditionNode, SCN_COLUMN, false));
                semiParamCollection.add(lowerBoundParam);
                // LogMinerSyncQueryBuilder instances get the same lower bound a second time, as
                // the second positional parameter.
                if (this instanceof LogMinerSyncQueryBuilder) {
                    semiParamCollection.add(lowerBoundParam);
                }

                // V$LOGMNR_CONTENTS is read from the root container; release switches back
                // afterwards.
                if (this.connection.logModeInfo.isCdb && !this.connection.logModeInfo.isRootContainer) {
                    this.switchContainer(ROOT_CONTAINER);
                    this.connection.logModeInfo.containerSwitched = true;
                }

                // Any row with STATUS = 2 for this table after the lower bound stops the query
                // with a request for a full replication.
                if (lowerBoundParam != null && this.hasLogChanges(tables[0], lowerBoundParam.getValueAsString())) {
                    throw new ConnectorException("[Oracle CDC]", StringUtils3.format("When analyzing logs with LogMiner, a dictionary mismatch issue was encountered due to metadata changes in the source table '{0}'. Please set DropExisting=true and perform a full replication.", new Object[]{tableName}));
                }

                rs = this.connection.executeQuery(statement, semiParamCollection, 0);
            } else {
                throw new ConnectorException("[Oracle CDC]", StringUtils3.format("The CDC does not support the table {0} without primary keys", new Object[]{tableName}));
            }
        }

        // Column metadata is always passed along, so the wrapper can describe columns even when rs
        // is null.
        return new CachedResultSet(rs, columns);
    }

    @Override
    public int comparePosition(String tableSchema, String tableName, String tableCorrelationName, Object tagValue) throws Exception {
        if (tagValue == null) {
            return JdbcDataAccess.SCOPE_2;
        } else {
            // compareScn subtracts the two values: start "500" against tag "400" gives 100 and
            // SCOPE_2, while "400" against "400" gives 0 and SCOPE_1.
            return this.compareScn(this.startPosition, (String)tagValue) > 0L ? JdbcDataAccess.SCOPE_2 : JdbcDataAccess.SCOPE_1;
        }
    }

    @Override
    public void release(String tableSchema, String tableName, String tableCorrelationName, Object tagValue) throws Exception {
        // Undoes the container switch made by executeQuery, restoring the name kept in
        // logModeInfo.
        if (this.connection.logModeInfo.containerSwitched) {
            this.switchContainer(this.connection.logModeInfo.containerName);
            this.connection.logModeInfo.containerSwitched = false;
        }

    }

    @Override
    public boolean supportsIncremental() {
        return true;
    }

    @Override
    public boolean isRestartable() {
        return false;
    }

    @Override
    public boolean isOrdered() {
        return true;
    }

    public int getDatetimeType(String datetimeType) {
        // Whitespace, parentheses and digits are stripped before matching, so "TIMESTAMP(6) WITH
        // TIME ZONE" becomes "TIMESTAMPWITHTIMEZONE" and maps to 3; any unknown name is logged and
        // treated as 1.
        String normalized = datetimeType.replaceAll("[\\s()\\d]+", "").toUpperCase();
        if (StringUtils3.areEqual(normalized, "TIMESTAMP")) {
            return 1;
        } else if (StringUtils3.areEqual(normalized, "TIMESTAMPWITHLOCALTIMEZONE")) {
            return 2;
        } else if (StringUtils3.areEqual(normalized, "TIMESTAMPWITHTIMEZONE")) {
            return 3;
        } else if (StringUtils3.areEqual(normalized, "DATE")) {
            return 4;
        } else {
            if (this.connection.getDataConnection().getLogger() != null) {
                this.connection.getDataConnection().getLogger().log(2, LogCategory.CDC, datetimeType + " is not a valid datetime_datatype.");
            }

            return 1;
        }
    }

    /**
     * Subclasses return query text that buildSql can parse; its positional parameters are filled
     * from the lower bound collected in executeQuery, and columnNames may be null.
     */
    public abstract String buildQuery(String schemaName, String tableName, ArrayList<String> columnNames, PrimaryKeyInfo[] primaryKeys, ColumnInfo[] columns, boolean selectAll) throws Exception;

    /**
     * Case-insensitive lookup returning the first match; a null array or an unknown name yields
     * null.
     */
    protected ColumnInfo findColumn(ColumnInfo[] columns, String name) {
        if (columns == null) {
            return null;
        } else {
            for(int i = 0; i < columns.length; ++i) {
                if (StringUtils3.equalsIgnoreCase(columns[i].getColumnName(), name)) {
                    return columns[i];
                }
            }

            return null;
        }
    }

    /**
     * Probes V$LOGMNR_CONTENTS for one row; any exception from the probe counts as "not started"
     * and is logged with its message.
     */
    private boolean isLogMinerStarted() {
        try {
            this.connection.executeSimpleQuery("SELECT * FROM V$LOGMNR_CONTENTS WHERE ROWNUM = 1;", null);
            if (this.connection.getDataConnection().getLogger() != null) {
                this.connection.getDataConnection().getLogger().log(2, LogCategory.CDC, "LogMiner has started.");
            }

            return true;
        } catch (Exception e) {
            if (this.connection.getDataConnection().getLogger() != null) {
                this.connection.getDataConnection().getLogger().log(2, LogCategory.CDC, "LogMiner has not started. Exception message:" + StringUtils3.getErrorMessage(e));
            }

            return false;
        }
    }

    // Returns the smallest SCN in the list that is greater than the given lower bound.
    private String findMinScn(ArrayList<Object> list, String maxScn) throws Exception {
        // Nested loops skip null entries, entries at or below maxScn when one is given, and
        // entries not below the current minimum. For ["120","90","150"] with maxScn "100", 90 is
        // skipped, 120 is kept and 150 is skipped, giving "120"; with no maxScn the result is
        // "90". If nothing qualifies, maxScn itself is returned.
        String minScn = null;
        Iterator iterator = list.iterator();

        while(true) {
            String curScn;
            do {
                do {
                    Object obj;
                    do {
                        if (!iterator.hasNext()) {
                            if (StringUtils3.isNullOrEmpty(minScn)) {
                                minScn = maxScn;
                            }

                            return minScn;
                        }

                        obj = iterator.next();
                    } while(obj == null);

                    curScn = StringUtils3.asString(obj);
                } while(!StringUtils3.isNullOrEmpty(maxScn) && this.compareScn(curScn, maxScn) <= 0L);
            } while(minScn != null && this.compareScn(curScn, minScn) >= 0L);

            minScn = curScn;
        }
    }

    /**
     * The container name goes through quoteName; the failure message includes the attempted SQL.
     */
    private void switchContainer(String container) throws Exception {
        IDataStatement statement = null;
        IResultSet rs = null;
        String sql = null;

        try {
            sql = "alter session set container=" + this.connection.quoteName(container);
            statement = this.connection.createStatement(new SQLQuery(SqlParser.Parse(sql), 1));
            rs = this.connection.executeQuery(statement, new QueryParameterCollection(), 0);
        } catch (Exception e) {
            throw new ConnectorException("[Oracle CDC]", StringUtils3.format("Alter session set container failed. {0}", new Object[]{sql}), e);
        } finally {
            if (rs != null) {
                rs.close();
            }

            if (statement != null) {
                statement.close();
            }

        }

    }

    /**
     * Builds the lookup with literals whose single quotes are doubled; the method returns true as
     * soon as the query yields a first row.
     */
    private boolean hasLogChanges(TableInfo tableInfo, String lowerBound) throws Exception {
        IDataStatement statement = null;
        IResultSet rs = null;
        StringBuilder query = new StringBuilder();
        query.append("SELECT 1 FROM V$LOGMNR_CONTENTS WHERE STATUS = 2");
        query.append(" AND SCN > '").append(String.valueOf(lowerBound).replace("'", "''")).append("'");
        query.append(" AND SEG_OWNER = '").append(String.valueOf(tableInfo.getSchemaName()).replace("'", "''")).append("'");
        query.append(" AND TABLE_NAME = '").append(String.valueOf(tableInfo.getTableName()).replace("'", "''")).append("'");

        boolean hasChanges;
        try {
            statement = this.connection.createStatement(new SQLQuery(SqlParser.Parse(query.toString()), 1));
            rs = this.connection.executeQuery(statement, null, 0);
            hasChanges = rs.next();
        } finally {
            if (statement != null) {
                try {
                    statement.close();
                } catch (Exception e) {
                }
            }

            if (rs != null) {
                try {
                    rs.close();
                } catch (Exception e) {
                }
            }

        }

        return hasChanges;
    }

    /**
     * Builds one anonymous block holding one ADD_LOGFILE call per file, then START_LOGMNR from
     * begin. Two files give "BEGIN DBMS_LOGMNR.ADD_LOGFILE(LOGFILENAME => 'f1' , OPTIONS => 3
     * );...DBMS_LOGMNR.START_LOGMNR(OPTIONS => 18, STARTSCN => 500);END;".
     */
    private void startLogMiner(String[] logFiles, String begin) throws Exception {
        IDataStatement statement = null;
        StringBuilder query = new StringBuilder();
        query.append("BEGIN ");

        for(int i = 0; i < logFiles.length; ++i) {
            query.append("DBMS_LOGMNR.ADD_LOGFILE(LOGFILENAME => '").append(logFiles[i]);
            query.append("' , OPTIONS => ").append(ADD_LOGFILE_OPTIONS).append(" );");
        }

        query.append(("DBMS_LOGMNR.START_LOGMNR(OPTIONS => ") + (START_LOGMNR_OPTIONS_BASE + START_OPTION_OFFSET));
        query.append(", STARTSCN => ").append(begin).append(");");
        query.append("END;");

        try {
            statement = this.connection.createStatement(new SQLQuery(SqlParser.Parse(query.toString()), 1));
            this.connection.executeQuery(statement, null, 0);
        } catch (Exception e) {
            throw new ConnectorException("[Oracle CDC]", "Failed to start the LogMiner", e);
        } finally {
            if (statement != null) {
                try {
                    statement.close();
                } catch (Exception e) {
                }
            }

        }

    }

    private void endLogMiner() throws Exception {
        String query = "BEGIN DBMS_LOGMNR.END_LOGMNR(); END;";
        IDataStatement statement = null;

        try {
            statement = this.connection.createStatement(new SQLQuery(SqlParser.Parse(query), 1));
            this.connection.executeQuery(statement, new QueryParameterCollection(), 0);
        } catch (Exception e) {
            throw new ConnectorException("[Oracle CDC]", "Failed to end the LogMiner", e);
        } finally {
            if (statement != null) {
                try {
                    statement.close();
                } catch (Exception e) {
                }
            }

        }

    }

    /**
     * Collects archived logs whose NEXT_CHANGE# is above begin, ordered by SEQUENCE#, then appends
     * one member of an unarchived online log so the newest changes are included.
     */
    private String[] getRedoLogFiles(String begin) throws Exception {
        List<String> newLogfiles = new ArrayList();
        IDataStatement statement = null;
        IResultSet rs = null;

        try {
            QueryParameterCollection parameterCollection = new QueryParameterCollection();
            parameterCollection.add(new QueryParameter("@1", begin));
            statement = this.connection.createStatement(new SQLQuery(SqlParser.Parse("SELECT NAME FROM V$ARCHIVED_LOG WHERE STATUS = 'A' and NEXT_CHANGE# > ? and STANDBY_DEST = 'NO' order by SEQUENCE#"), 1));
            rs = this.connection.executeQuery(statement, parameterCollection, 0);

            while(rs.next()) {
                newLogfiles.add((String)rs.getValue(0));
            }

            statement = this.connection.createStatement(new SQLQuery(SqlParser.Parse("SELECT b.MEMBER,a.FIRST_CHANGE# from V$LOG a left join V$LOGFILE b on a.GROUP# = b.GROUP# where a.ARCHIVED = 'NO'"), 1));
            rs = this.connection.executeQuery(statement, null, 0);
            // Only the first row of the online-log query is used, even if several groups or
            // members are unarchived.
            if (rs.next()) {
                newLogfiles.add((String)rs.getValue(0));
            }
        } catch (Exception e) {
            throw new ConnectorException("[Oracle CDC]", "Failed to get the redo log files", e);
        } finally {
            if (rs != null) {
                rs.close();
            }

            if (statement != null) {
                statement.close();
            }

        }

        return StringUtils3.toStringArray(newLogfiles);
    }

    /**
     * Returns the signed difference, so the sign orders the two SCNs; an unparseable value counts
     * as Long.MAX_VALUE, which makes "abc" compare above "10".
     */
    private long compareScn(String s1, String s2) throws ConnectorException {
        return StringUtils3.parseLong(s1, Long.MAX_VALUE) - StringUtils3.parseLong(s2, Long.MAX_VALUE);
    }

    private String getCurrentEndScn() throws Exception {
        IDataStatement statement = null;
        IResultSet rs = null;

        String endScn;
        try {
            String sql;
            // Versions whose low field is above 10 read CURRENT_SCN; older ones use the first
            // change number of the unarchived online log.
            if (this.connection.logModeInfo.version.low > 10) {
                sql = "SELECT CURRENT_SCN FROM V$DATABASE";
            } else {
                sql = "SELECT a.FIRST_CHANGE# from V$LOG a left join V$LOGFILE b on a.GROUP# = b.GROUP# where a.ARCHIVED = 'NO'";
            }

            statement = this.connection.createStatement(new SQLQuery(SqlParser.Parse(sql), 1));
            rs = this.connection.executeQuery(statement, null, 0);
            if (!rs.next()) {
                return null;
            }

            // The end bound is one below the value read: 1000 gives "999", and an unparseable
            // value falls back to 1 and gives "0". With no row the method returns null.
            endScn = StringUtils3.asString(StringUtils3.parseLong(StringUtils3.asString(rs.getValue(0)), 1L) - 1L);
        } catch (Exception e) {
            throw new ConnectorException("[Oracle CDC]", "Failed to get the end SCN", e);
        } finally {
            if (rs != null) {
                rs.close();
            }

            if (statement != null) {
                statement.close();
            }

        }

        return endScn;
    }

    /**
     * Raises lower to the oldest FIRST_CHANGE# still held in an available archived log covering
     * it, falling back to the online log when no bound was found. For lower "100" and an archived
     * minimum of "150", the bound becomes 150.
     */
    private String findStartPosition(String lower) throws Exception {
        String finalBound = null;
        IDataStatement statement = null;
        IResultSet rs = null;

        try {
            QueryParameterCollection parameterCollection = new QueryParameterCollection();
            parameterCollection.add(new QueryParameter("@1", lower));
            statement = this.connection.createStatement(new SQLQuery(SqlParser.Parse("SELECT MIN(FIRST_CHANGE#) FROM V$ARCHIVED_LOG WHERE STATUS = 'A' and NEXT_CHANGE# > ? and STANDBY_DEST = 'NO'"), 1));
            rs = this.connection.executeQuery(statement, parameterCollection, 0);
            String archiveFirstScn;
            if (rs.next()) {
                archiveFirstScn = (String)rs.getValue(0, 12);
                if (this.compareScn(lower, archiveFirstScn) < 0L) {
                    finalBound = archiveFirstScn;
                } else {
                    finalBound = lower;
                }
            }

            // When the archived-log lookup yielded no bound, the same comparison is made against
            // the unarchived online log.
            if (StringUtils3.isNullOrEmpty(finalBound)) {
                statement = this.connection.createStatement(new SQLQuery(SqlParser.Parse("SELECT a.FIRST_CHANGE# from V$LOG a left join V$LOGFILE b on a.GROUP# = b.GROUP# where a.ARCHIVED = 'NO'"), 1));
                rs = this.connection.executeQuery(statement, null, 0);
                if (rs.next()) {
                    archiveFirstScn = (String)rs.getValue(0, 12);
                    if (this.compareScn(lower, archiveFirstScn) < 0L) {
                        finalBound = archiveFirstScn;
                    } else {
                        finalBound = lower;
                    }
                }
            }
        } catch (Exception e) {
            throw new ConnectorException("[Oracle CDC]", "Failed to get the Start Position", e);
        } finally {
            if (rs != null) {
                rs.close();
            }

            if (statement != null) {
                statement.close();
            }

        }

        // When the bound moved up, it is snapped to the smallest listed position above it: with
        // logFiles [100, 180, 200] and bound 150 the start becomes "180", or stays 150 if none is
        // larger.
        if (this.compareScn(finalBound, lower) > 0L) {
            finalBound = this.findMinScn(this.logFiles, finalBound);
        }

        return finalBound;
    }

    /**
     * Reparses the subclass's query and renders it with Oracle rebuild options and "?" as the
     * parameter marker, matching the positional parameters bound in executeQuery.
     */
    private String buildSql(String query) throws Exception {
        RebuildOptions ro = RebuildOptions.Oracle;
        ro.setParaNamePattern("?");
        SqlBuilder sb = SqlBuilder.createBuilder();
        sb.setBuildOptions(ro);
        return sb.build(SqlParser.Parse(query).getStatement());
    }
}
