/*
 * Turns SQL text into a statement object ready to run. The text-level createStatement gives a
 * configured factory the first chance and can double backslashes. For command mode 1 it parses the
 * text into one or more parsers and builds a single statement or a BatchStatement, and for mode 4
 * it builds a procedure call. The per-parser path chooses a statement class from an ordered chain
 * of checks in which the first match wins, so moving a branch changes which class handles a
 * statement. Both paths attach the connection and parser before returning, and an unmatched
 * statement ends in an exception.
 */
package JalraTor;

import cdata.sql.DbOptions;
import cdata.sql.Dialect;
import cdata.sql.SqlColumn;
import cdata.sql.SqlFormulaColumn;
import cdata.sql.SqlParser;
import cdata.sql.SqlPassThroughStatement;
import cdata.sql.SqlTable;
import cdata.sql.SqlUtilities;
import cdata.sql.StatementType;

public class SqlStatementFactory
  implements Request
{
  @Override
  public BaseStatement2 createStatement(ConnectionContext connection, int commandMode, String sql)
    throws Exception
  {
    BaseStatement2 statement = null;
    // A configured factory is asked first; a null from it falls through to the built-in choice
    // below.
    Request statementFactory = (Request)DataAccessProvider.optionBuilder.getConfigAsObject(DbOptions.StatementFactory, null);
    if (statementFactory != null)
    {
      statement = statementFactory.createStatement(connection, commandMode, sql);
      if (statement != null) {
        return statement;
      }
    }
    boolean isPassThrough = connection.isPassThrough();
    // When EscapedSQL is off, every backslash is doubled, e.g. a\b becomes a\\b; the 1/0 bitwise
    // and works as a plain and with both sides evaluated.
    if (((!connection.getBooleanOption("EscapedSQL", true) ? 1 : 0) & (sql != null ? 1 : 0)) != 0)
    {
      StringBuilder unescapedSQL = new StringBuilder();
      for (int i = 0; i < sql.length(); i++)
      {
        char ch = sql.charAt(i);
        if (ch == '\\') {
          unescapedSQL.append('\\');
        }
        unescapedSQL.append(ch);
      }
      sql = unescapedSQL.toString();
    }
    SqlParser requestParser = null;
    Dialect dialect = connection.getParserContext();
    if (commandMode == 1)
    {
      SqlParser[] parsers = null;
      // Pass-through with ParseSql off skips parsing and treats the whole text as one unparsed
      // statement.
      if ((connection.isPassThrough()) && (!connection.getBooleanOption(DbOptions.ParseSql, true))) {
        parsers = new SqlParser[] { new SqlParser(sql, null, StatementType.UNPARSED) };
      } else {
        parsers = SqlParser.ParseAll(sql, dialect);
      }
      // No parsers leaves statement null, which ends in the exception below.
      if (parsers.length == 1)
      {
        requestParser = parsers[0];
        statement = createStatement(connection, parsers[0]);
        if ((statement instanceof SystemTableQuery)) {
          // SystemTableQuery may have parsed the text again, so its parser replaces the original.
          requestParser = statement.getParser();
        }
      }
      else if (parsers.length > 1)
      {
        // A driver that takes several statements at once in pass-through gets the text whole;
        // otherwise each piece becomes its own statement in a batch, and the first parser stands
        // for the request.
        if ((connection.isSupported("multistatements")) && (connection.isPassThrough()))
        {
          requestParser = new SqlParser(sql, null, StatementType.UNPARSED);
          statement = createStatement(connection, requestParser);
        }
        else
        {
          requestParser = parsers[0];
          BaseStatement2[] statements = new BaseStatement2[parsers.length];
          for (int i = 0; i < statements.length; i++) {
            statements[i] = createStatement(connection, parsers[i]);
          }
          statement = new BatchStatement(connection, statements);
        }
      }
    }
    else if (commandMode == 4)
    {
      statement = new ProcedureStatement();
      // A call wrapped in braces is unwrapped and parsed, e.g. {call p(?)} becomes call p(?). The
      // start is tested after trim but the end is not, so trailing spaces after } keep the text as
      // a plain stored-procedure parser.
      if ((sql != null) && (sql.length() > 2) && (sql.trim().startsWith("{")) && (sql.endsWith("}"))) {
        requestParser = SqlParser.Parse(sql.substring(1, sql.length() - 1).trim(), dialect);
      } else {
        requestParser = new SqlParser(sql, null, StatementType.SP);
      }
    }
    if (statement == null) {
      throw ErrorFactory4.create("CDataStatement", "Invalid statement for the command type specified. " + sql, new Object[0]);
    }
    // A failed parse is thrown only for ordinary parsed SQL; pass-through and stored-procedure
    // requests go on despite it.
    if ((!isPassThrough) && (!connection.isPassThrough()) && (!(requestParser.getStatement() instanceof SqlPassThroughStatement)) && (requestParser != null) && (requestParser.getFailedParseException() != null) && (requestParser.getStatementType() != StatementType.SP)) {
      throw requestParser.getFailedParseException();
    }
    statement.setConnection(connection);
    statement.parser = requestParser;
    // The command mode becomes the result set type, whereas the per-parser path always sets 1.
    statement.resultSetType = commandMode;
    return statement;
  }
  
  @Override
  public BaseStatement2 createStatement(ConnectionContext connection, SqlParser parser)
    throws Exception
  {
    return createStatementForParser(connection, parser, false);
  }
  
  public BaseStatement2 createStatementForParser(ConnectionContext connection, SqlParser parser, boolean forceMemory)
    throws Exception
  {
    boolean isPassThrough = connection.isPassThrough();
    boolean allowUpdategrams = connection.getBooleanOption("allowupdategrams", false);
    int processor = 0;
    BaseStatement2 statement = null;
    Request statementFactory = (Request)DataAccessProvider.optionBuilder.getConfigAsObject(DbOptions.StatementFactory, null);
    // A statement from the configured factory skips the chain but still gets the same result type
    // and table update as below.
    if (statementFactory != null)
    {
      statement = statementFactory.createStatement(connection, parser);
      if (statement != null)
      {
        statement.setResultSetType(1);
        // updateTable runs when the connection always updates or bit 0x2 of getBufferSize is
        // clear; e.g. 3 has it set, so it is skipped unless always-update.
        if ((connection.isAlwaysUpdate()) || ((statement.getBufferSize() & 0x2) == 0)) {
          statement.updateTable();
        }
        return statement;
      }
    }
    // Checks run in order and the first match wins; COMMIT and ROLLBACK go to SqlQueryExecutor
    // only when transactions are not supported, otherwise they fall through to later checks.
    if ((allowUpdategrams) && (parser.getXml() != null)) {
      statement = new UpdategramExecutor();
    } else if ((parser.getCommit() != null) && (!connection.getBooleanOption(DbOptions.SupportTransaction, false))) {
      statement = new SqlQueryExecutor();
    } else if ((parser.getRollback() != null) && (!connection.getBooleanOption(DbOptions.SupportTransaction, false))) {
      statement = new SqlQueryExecutor();
    } else if (parser.getReplicate() != null) {
      statement = new ReplicateCommand();
    } else if (parser.getKill() != null) {
      statement = new KillQueryResultSet();
    } else if (parser.getMetaQuery() != null) {
      statement = new SchemaMetaQuery();
    } else if (parser.getMemoryQuery() != null) {
      statement = new MemoryQueryStatement();
    } else if (parser.getLoadMemoryQuery() != null) {
      statement = new LoadMemoryStatement();
    } else if (parser.getReset() != null) {
      statement = new ResetStatementHandler();
    } else if (isSystemTableSelect(connection, parser)) {
      statement = new SystemTableQuery();
      if (connection.getDialect() != null) {
        // With a dialect set, the original text is parsed again with no dialect argument for the
        // system table query.
        parser = SqlParser.Parse(parser.getOriginal());
      }
    }
    else if (isPassThrough) {
      // Any pass-through statement not caught above ends here, so none of the checks below apply
      // to it.
      statement = new CacheQueryExecutor();
    } else if (processor == 0) {
      // Cache and temp table names are tested before the statement kind, so e.g. an insert into a
      // temp table becomes MemoryInsertStatement; forceMemory sends every remaining statement
      // there too.
      if (isCacheTableStatement(parser)) {
        statement = new CacheStatement();
      } else if ((isTempTableStatement(parser)) || (forceMemory)) {
        statement = new MemoryInsertStatement();
      } else if (parser.getCache() != null) {
        statement = new CacheStatementExecutor();
      } else if (parser.getCheckCache() != null) {
        statement = new CheckCacheStatement();
      } else if (parser.getSelect() != null) {
        if (parser.getSelect().getFromLast()) {
          statement = new FromLastQueryResultSet();
        } else if (isScopeIdentityQuery(parser, parser.getSelect().getTableName())) {
          statement = new ScopeIdentityQuery();
        } else if ((connection.getBooleanOption("IncludeDualTable", false)) && (TypeNames.isDualTable(null, null, parser.getSelect().getTableName()))) {
          statement = new DualTableQuery();
        } else {
          statement = new SqlSelectHandler();
        }
      } else if (parser.getUpdate() != null) {
        statement = new UpdateExecutor();
      } else if (parser.getInsert() != null) {
        statement = new InsertExecutor();
      } else if (parser.getDelete() != null) {
        statement = new DeleteStatementBuilder();
      } else if (parser.getUpsert() != null) {
        statement = new UpsertExecutor();
      } else if (parser.getMerge() != null) {
        statement = new MergeStatement();
      } else if (parser.getExec() != null) {
        statement = new ProcedureStatement();
      } else if (parser.getGetDeleted() != null) {
        statement = new SchemaQuery();
      } else if (parser.getCreateSchema() != null) {
        statement = new CreateSchemaStatement();
      } else if (parser.getDropSchema() != null) {
        statement = new DropSchemaStatement();
      } else if (parser.getCreateTable() != null) {
        statement = new CreateTableStatement();
      } else if (parser.getDrop() != null) {
        // A DROP whose target type is LOCAL VIEW, in any case, is handled as a local view, not a
        // table drop.
        if (StringUtils3.equalsIgnoreCase(parser.getDrop().dropTargetType(), "LOCAL VIEW")) {
          statement = new LocalViewQuery();
        } else {
          statement = new DropTableStatement();
        }
      } else if (parser.getAlterTable() != null) {
        statement = new AlterTableExecutor();
      } else if (connection.getBooleanOption("autocache", false)) {
        statement = new CacheStatementExecutor();
      } else if (parser.IsStoredProcedure()) {
        statement = new ProcedureStatement();
      } else if ((parser.getCreateView() != null) || (parser.getAlterView() != null)) {
        statement = new LocalViewQuery();
      } else if (parser.getNativeExecuteStatement() != null) {
        statement = new QueryResultLoader();
      } else if ((connection.isPassThrough()) || ((parser.getStatement() instanceof SqlPassThroughStatement))) {
        statement = new PassThroughQuery();
      } else if (parser.getUseStatement() != null) {
        statement = new UseStatementQuery();
      }
    }
    if (statement == null)
    {
      // A stored parse failure is thrown in preference to the generic message.
      if (parser.failedParseException != null) {
        throw parser.failedParseException;
      }
      throw ErrorFactory4.create("CDataStatement", "Invalid statement for the command type specified. " + parser.getOriginal(), new Object[0]);
    }
    statement.setConnection(connection);
    statement.setParser(parser);
    statement.setResultSetType(1);
    if ((connection.isAlwaysUpdate()) || ((statement.getBufferSize() & 0x2) == 0)) {
      statement.updateTable();
    }
    return statement;
  }
  
  private static boolean isSystemTableSelect(ConnectionContext connection, SqlParser parser)
  {
    if (parser.getSelect() != null)
    {
      SqlTable table = parser.getSelect().getTable();
      if (table != null)
      {
        // The table is resolved first, so the catalog and schema checked are those resolve
        // returns.
        table = table.resolve();
        String tableName = table.getName();
        if ((!StringUtils3.isEmpty(tableName)) && (TypeNames.isSystemTableForProvider(table.getCatalog(), table.getSchema(), tableName))) {
          return true;
        }
      }
    }
    return false;
  }
  
  private static boolean isScopeIdentityQuery(SqlParser parser, String tableName)
  {
    // Matches a select with an empty table name and one formula column named SCOPE_IDENTITY in any
    // case, e.g. SELECT SCOPE_IDENTITY(); a null table name fails.
    return (tableName != null) && (tableName.equals("")) && (parser.getSelect() != null) && (parser.getSelect().getColumns().size() == 1) && ((parser.getSelect().getColumns().get(0) instanceof SqlFormulaColumn)) && (StringUtils3.equalsIgnoreCase(parser.getSelect().getColumns().get(0).getColumnName(), "SCOPE_IDENTITY"));
  }
  
  private static boolean isCacheTableStatement(SqlParser parser)
  {
    // A parser with no statement object counts as neither a cache nor a temp table statement;
    // isTempTableStatement below follows the same rule.
    if (parser.getStatement() == null) {
      return false;
    }
    String tableName = parser.getStatement().getTableName();
    return (tableName != null) && (SqlUtilities.isCacheTable(tableName));
  }
  
  private static boolean isTempTableStatement(SqlParser parser)
  {
    if (parser.getStatement() == null) {
      return false;
    }
    String tableName = parser.getStatement().getTableName();
    return (tableName != null) && (SqlUtilities.isTempTable(tableName));
  }
}
