/*
 * SQL Server flavour of the Dialect. It escapes identifiers for bracket quoting, parses and builds
 * the ALTER TABLE actions ADD, ALTER COLUMN and DROP COLUMN, renders column definitions and
 * primary key constraints, and overrides how system parameters and NEGATE formulas are written.
 * Anything it does not handle goes to the Dialect base methods. Column names always pass through
 * quoteIdentifier, which escapes them for brackets and then applies the SQL rebuild options.
 */
package JalraTor;

import cdata.sql.AddColumnAction;
import cdata.sql.AlterAction;
import cdata.sql.AlterColumnAction;
import cdata.sql.AlterTableAction;
import cdata.sql.DataTypeDefinition;
import cdata.sql.Dialect;
import cdata.sql.DialectUtilities;
import cdata.sql.DropColumnAction;
import cdata.sql.RebuildOptions;
import cdata.sql.SqlAlterOptions;
import cdata.sql.SqlBuilder;
import cdata.sql.SqlCollection;
import cdata.sql.SqlColumnDefinition;
import cdata.sql.SqlConstantColumn;
import cdata.sql.SqlExpression;
import cdata.sql.SqlFormulaColumn;
import cdata.sql.SqlToken;
import cdata.sql.SqlTokenizer;
import cdata.sql.SqlValueExpression;

public class SqlServerDialect2 extends Dialect {
  /**
   * Shared by quoteIdentifier and the NEGATE builder, so both use the same SQL rebuild options.
   */
  private  static final RebuildOptions rebuildOptions;

  static {
    rebuildOptions = RebuildOptions.SQL;
  }

  /**
   * Escapes but does not wrap: each occurrence of the closing quote character is doubled, so with
   * brackets a]b becomes a]]b. The input comes back unchanged when it is null or empty, or when
   * either quote string is empty. A null quote string on either side switches to [ and ], and only
   * the first character of each quote string is used.
   */
  public String encodeIdentifier(String identifierStr, String quoteStart, String quoteEnd) {
    if (StringUtils3.isNullOrEmpty(identifierStr))
      return identifierStr; 
    if ((quoteStart != null && 0 == quoteStart.length()) || (quoteEnd != null && 0 == quoteEnd.length()))
      return identifierStr; 
    if (null == quoteStart || null == quoteEnd) {
      quoteStart = "[";
      quoteEnd = "]";
    } 
    char encQuoteStart = quoteStart.charAt(0);
    char encQuoteEnd = quoteEnd.charAt(0);
    StringBuilder encodedIdentifier = new StringBuilder();
    for (int i = 0; i < identifierStr.length(); i++) {
      char c = identifierStr.charAt(i);
      if (c == encQuoteEnd)
        encodedIdentifier.append(c); 
      encodedIdentifier.append(c);
    } 
    return encodedIdentifier.toString();
  }

  /**
   * Each table action must carry exactly one column definition, or a ConnectorException is thrown;
   * other alter options and other action types go to the base class. ADD writes the full column
   * definition, ALTER COLUMN only the name and type, and DROP COLUMN only the name, each fragment
   * starting with a space.
   */
  public String buildAlterAction(AlterAction action) throws Exception {
    if (action instanceof AlterTableAction) {
      SqlCollection columnDefinitions;
      StringBuffer sql;
      SqlColumnDefinition columnDefinition;
      AlterTableAction tableAction = (AlterTableAction)action;
      columnDefinitions = tableAction.getColumnDefinitions();
      if (tableAction.getAlterOption() == SqlAlterOptions.ADD_COLUMN) {
        if (columnDefinitions.size() != 1)
          throw new ConnectorException("SqlServerDialect", "Add column action must have one column definition."); 
        sql = new StringBuffer();
        sql.append(" ADD ");
        sql.append(buildColumnDefinition((SqlColumnDefinition)columnDefinitions.get(0)));
        return sql.toString();
      } 
      if (tableAction.getAlterOption() == SqlAlterOptions.ALTER_COLUMN) {
        if (columnDefinitions.size() != 1)
          throw new ConnectorException("SqlServerDialect", "Alter column action must have one column definition."); 
        sql = new StringBuffer();
        sql.append(" ALTER COLUMN");
        columnDefinition = (SqlColumnDefinition)columnDefinitions.get(0);
        sql.append(" ").append(quoteIdentifier(columnDefinition.ColumnName));
        sql.append(" ").append(DialectUtilities.appendDataType(columnDefinition.DataType, columnDefinition.ColumnSize, columnDefinition.Scale));
        return sql.toString();
      } 
      if (tableAction.getAlterOption() == SqlAlterOptions.DROP_COLUMN) {
        if (columnDefinitions.size() != 1)
          throw new ConnectorException("SqlServerDialect", "Drop column action must have one column definition."); 
        sql = new StringBuffer();
        sql.append(" DROP COLUMN");
        columnDefinition = (SqlColumnDefinition)columnDefinitions.get(0);
        sql.append(" ").append(quoteIdentifier(columnDefinition.ColumnName));
        return sql.toString();
      } 
    } 
    return super.buildAlterAction(action);
  }

  /**
   * Peeks before consuming, so an unrecognized keyword stays in place for the base parser. ADD
   * parses a full column definition with no COLUMN keyword, while ALTER and DROP require COLUMN
   * next and read just a name, plus a type for ALTER.
   */
  public AlterAction parseAlterAction(SqlTokenizer tokenizer) throws Exception {
    AlterAction action;
    SqlToken token = tokenizer.LookaheadToken2();
    if (token.equals("ADD")) {
      SqlColumnDefinition columnDefinition;
      tokenizer.NextToken();
      SqlCollection columnDefinitions = new SqlCollection();
      columnDefinition = parseColumnDefinition(tokenizer);
      columnDefinitions.add(columnDefinition);
      action = new AddColumnAction(columnDefinitions, false, false);
    } else if (token.equals("ALTER")) {
      SqlColumnDefinition columnDefinition;
      SqlCollection columnDefinitions = new SqlCollection();
      tokenizer.NextToken();
      tokenizer.EnsureNextToken("COLUMN");
      SqlToken columnNameToken = tokenizer.NextToken();
      columnDefinition = new SqlColumnDefinition();
      columnDefinition.ColumnName = DialectUtilities.parseIdentifierName(columnNameToken, this);
      DataTypeDefinition dataTypeDef = DialectUtilities.parseDataType(tokenizer, null);
      columnDefinition.DataType = dataTypeDef.getDataType();
      // The first type factor is kept as the column size and a second one as the scale.
      if (dataTypeDef.getFactors().length >= 1)
        columnDefinition.ColumnSize = dataTypeDef.getFactors()[0]; 
      if (dataTypeDef.getFactors().length >= 2)
        columnDefinition.Scale = dataTypeDef.getFactors()[1]; 
      columnDefinitions.add(columnDefinition);
      action = new AlterColumnAction(columnDefinitions);
    } else if (token.equals("DROP")) {
      SqlColumnDefinition columnDef;
      SqlCollection columnDefinitions = new SqlCollection();
      tokenizer.NextToken();
      tokenizer.EnsureNextToken("COLUMN");
      SqlToken columnNameToken = tokenizer.NextToken();
      columnDef = new SqlColumnDefinition();
      columnDef.ColumnName = DialectUtilities.parseIdentifierName(columnNameToken, this);
      columnDefinitions.add(columnDef);
      action = new DropColumnAction(columnDefinitions, false);
    } else {
      action = super.parseAlterAction(tokenizer);
    } 
    return action;
  }

  /**
   * Clauses follow a fixed order: name, type, COLLATE, NOT NULL, UNIQUE, IDENTITY, DEFAULT. Any
   * non-empty AutoIncrement value yields a bare IDENTITY with no seed, and DefaultValue is
   * appended as written, without quoting.
   */
  public String buildColumnDefinition(SqlColumnDefinition columnDefinition) throws Exception {
    StringBuilder sb = new StringBuilder();
    sb.append(quoteIdentifier(columnDefinition.ColumnName));
    sb.append(" ").append(DialectUtilities.appendDataType(columnDefinition.DataType, columnDefinition.ColumnSize, columnDefinition.Scale));
    if (!StringUtils3.isNullOrEmpty(columnDefinition.COLLATE))
      sb.append(" COLLATE ").append(columnDefinition.COLLATE).append(" "); 
    if (!columnDefinition.IsNullable)
      sb.append(" NOT NULL"); 
    if (columnDefinition.IsUnique)
      sb.append(" UNIQUE"); 
    if (!StringUtils3.isNullOrEmpty(columnDefinition.AutoIncrement))
      sb.append(" IDENTITY"); 
    if (!StringUtils3.isNullOrEmpty(columnDefinition.DefaultValue))
      sb.append(" DEFAULT ").append(columnDefinition.DefaultValue); 
    return sb.toString();
  }

  public SqlColumnDefinition parseColumnDefinition(SqlTokenizer tokenizer) throws Exception {
    return DialectUtilities.parseColumnDefinition(tokenizer, null, this);
  }

  /**
   * Key columns are joined in definition order, so keys a and b give PRIMARY KEY(a, b) with each
   * name quoted; with no key column, the base class decides.
   */
  public String buildTableConstraint(SqlCollection<SqlColumnDefinition> columnDefinitions) throws Exception {
    StringBuilder sb = new StringBuilder();
    for (SqlColumnDefinition columnDef : columnDefinitions) {
      if (columnDef.IsKey) {
        if (sb.length() > 0)
          sb.append(", "); 
        sb.append(quoteIdentifier(columnDef.ColumnName));
      } 
    } 
    if (sb.length() > 0) {
      sb.insert(0, "PRIMARY KEY(");
      sb.append(")");
    } else {
      return super.buildTableConstraint(columnDefinitions);
    } 
    return sb.toString();
  }

  /**
   * Returns a string in only two cases and null for every other term. A parameter whose name
   * starts with @@ is written as its bare name, and a NEGATE formula is rendered through a fresh
   * builder for this dialect.
   */
  public String writeTerm(SqlExpression term) throws Exception {
    if (term instanceof SqlConstantColumn) {
      SqlConstantColumn cnst = (SqlConstantColumn)term;
      if (cnst.getExpr() instanceof SqlValueExpression) {
        SqlValueExpression expr = (SqlValueExpression)cnst.getExpr();
        if (expr.isParameter() && expr.getParameterName().startsWith("@@"))
          return expr.getParameterName(); 
      } 
    } else if (term instanceof SqlFormulaColumn) {
      SqlFormulaColumn col = (SqlFormulaColumn)term;
      if (StringUtils3.equalsIgnoreCase(col.getColumnName(), "NEGATE")) {
        SqlBuilder sqlBuilder = SqlBuilder.createBuilder(this);
        sqlBuilder.setBuildOptions(rebuildOptions);
        return DialectUtilities.buildNegateColumn(col, sqlBuilder);
      } 
    } 
    return null;
  }

  /**
   * Always escapes for brackets, then passes the result to the shared rebuild options.
   */
  private String quoteIdentifier(String identifierStr) {
    return rebuildOptions.quoteIdentifierWithDot(encodeIdentifier(identifierStr, "[", "]"));
  }
}
