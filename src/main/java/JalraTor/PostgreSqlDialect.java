/*
 * Adapts the generic SQL dialect to PostgreSQL. It parses COPY statements and PostgreSQL forms of
 * ALTER TABLE actions into the library's statement and action objects, and builds SQL text back
 * from alter actions, column definitions, primary-key constraints and NEGATE formula terms.
 * Identifiers written out pass through encodeIdentifier, which doubles embedded closing quotes,
 * and then through the PostgreSQL RebuildOptions. Forms not recognized here go to the Dialect base
 * class, and parse returns null when the statement does not start with COPY.
 */
package JalraTor;

import cdata.sql.SqlParser;
import cdata.sql.AddColumnAction;
import cdata.sql.AddConstraintAction;
import cdata.sql.AlterAction;
import cdata.sql.AlterColumnAction;
import cdata.sql.AlterTableAction;
import cdata.sql.DataTypeDefinition;
import cdata.sql.Dialect;
import cdata.sql.DialectUtilities;
import cdata.sql.DropColumnAction;
import cdata.sql.ReNameColumnAction;
import cdata.sql.ReNameTableAction;
import cdata.sql.RebuildOptions;
import cdata.sql.SqlAlterOptions;
import cdata.sql.SqlAlterTableStatement;
import cdata.sql.SqlBuilder;
import cdata.sql.SqlCollection;
import cdata.sql.SqlColumnDefinition;
import cdata.sql.SqlCopyFromStatement;
import cdata.sql.SqlExpression;
import cdata.sql.SqlFormulaColumn;
import cdata.sql.SqlGeneralColumn;
import cdata.sql.SqlStatement;
import cdata.sql.SqlTable;
import cdata.sql.SqlToken;
import cdata.sql.SqlTokenizer;
import cdata.sql.SqlWildcardColumn;
import cdata.sql.TableConstraint;
import cdata.sql.TokenKind;

public class PostgreSqlDialect extends Dialect {
  /**
   * PostgreSQL rebuild options, shared by every build method here and by the sub-builder in
   * writeTerm.
   */
  protected static final RebuildOptions buildOptions;
  protected static final String leftQuote = "\"";
  protected static final String rightQuote = "\"";
  
  static {
    buildOptions = RebuildOptions.PostgreSQL;
  }
  
  public SqlStatement parse(SqlTokenizer p_tokenizer) throws Exception {
    // Peeks without consuming, so a non-COPY statement leaves the tokenizer where it was.
    SqlToken l_t = p_tokenizer.LookaheadToken2();
    if (l_t.Kind != TokenKind.Identifier || !l_t.equals("COPY"))
      return null; 
    p_tokenizer.NextToken();
    SqlTable l_srcTable = SqlParser.parseTable(p_tokenizer, this);
    String tableName = l_srcTable.getName();
    if (StringUtils3.isNullOrEmpty(tableName))
      throw p_tokenizer.MalformedSql(ErrorFactory4.localize("Expected table name but statement ended prematurely.")); 
    // A fresh table with the same catalog, schema and name becomes the target of every column
    // built below.
    SqlTable l_dstTable = SqlTable.createBuilder(l_srcTable
        .getCatalog(), l_srcTable
        .getSchema(), tableName)
      .build();
    SqlCollection<SqlExpression> l_cols = new SqlCollection();
    String l_colName;
    // Example: COPY t ("A", b) FROM 'data.csv' gives columns "A" with its quotes kept and b as
    // written. Without a parenthesized list, a single wildcard column is used.
    if (p_tokenizer.LookaheadToken2().equals("(")) {
      p_tokenizer.NextToken();
      do {
        l_colName = "";
        l_t = p_tokenizer.NextToken();
        // A leading comma is skipped, so each pass reads one column name.
        if (l_t.equals(","))
          l_t = p_tokenizer.NextToken(); 
        if (l_t.WasQuoted) {
          l_colName = l_t.OpenQuote + l_t.Value + l_t.CloseQuote;
        } else {
          l_colName = l_t.Value;
        } 
        l_cols.add(new SqlGeneralColumn(l_dstTable, l_colName));
      } while (!p_tokenizer.LookaheadToken2().equals(")"));
      p_tokenizer.NextToken();
    } else {
      l_cols.add(new SqlWildcardColumn(l_dstTable));
    } 
    p_tokenizer.EnsureNextToken("FROM");
    // The file name is read from the raw input, not from tokens: everything between the next two
    // single quotes, with no escape handling. If a quote is missing, charAt runs past the end and
    // throws StringIndexOutOfBoundsException.
    String l_txt = p_tokenizer.getInputText();
    int l_fromPos = p_tokenizer.currentPosition();
    StringBuilder fileName = new StringBuilder();
    // the source is the text between the next pair of single quotes
    while (l_txt.charAt(l_fromPos) != '\'')
      l_fromPos++; 
    l_fromPos++;
    while (l_txt.charAt(l_fromPos) != '\'') {
      fileName.append(l_txt.charAt(l_fromPos));
      l_fromPos++;
    } 
    l_fromPos++;
    // Moves the tokenizer to just after the closing quote, so an optional WITH can be read as a
    // token.
    p_tokenizer.Backtrack(l_fromPos);
    if (p_tokenizer.LookaheadToken2().equals("WITH"))
      p_tokenizer.NextToken(); 
    // Everything after WITH, or after the file name when WITH is absent, is kept as raw option
    // text, e.g. the text "(FORMAT csv)".
    String l_rest = l_txt.substring(p_tokenizer.currentPosition());
    // Consumes the remaining tokens so the tokenizer ends at EOF once the statement is returned.
    while (!p_tokenizer.EOF())
      p_tokenizer.NextToken(); 
    return new SqlCopyFromStatement(l_dstTable, l_cols, fileName.toString(), l_rest, this);
  }
  
  public String encodeIdentifier(String p_id, String p_leftQuote, String p_rightQuote) {
    if (StringUtils3.isNullOrEmpty(p_id))
      return p_id; 
    // An empty quote string returns the identifier unchanged; a null one falls back to double
    // quotes below.
    if ((p_leftQuote != null && 0 == p_leftQuote.length()) || (p_rightQuote != null && 
      
      0 == p_rightQuote.length()))
      return p_id; 
    if (null == p_leftQuote || null == p_rightQuote) {
      p_leftQuote = "\"";
      p_rightQuote = "\"";
    } 
    char l_leftQChar = p_leftQuote.charAt(0);
    char l_rightQChar = p_rightQuote.charAt(0);
    StringBuilder result = new StringBuilder();
    // escape the closing quote character by doubling it
    for (int i = 0; i < p_id.length(); i++) {
      char c = p_id.charAt(i);
      if (c == l_rightQChar)
        result.append(c); 
      result.append(c);
    } 
    return result.toString();
  }
  
  /**
   * Quoted names keep their exact text; unquoted ones go through normalizeIdentifier.
   */
  public String parseIdentifierName(SqlToken p_token) throws Exception {
    if (p_token.WasQuoted)
      return p_token.Value; 
    return StringUtils3.normalizeIdentifier(p_token.Value);
  }
  
  /**
   * Returns a fragment with a leading space, such as " DROP COLUMN IF EXISTS" followed by the
   * column, for the caller to append after the table. Names are encoded and then quoted by the
   * PostgreSQL options.
   */
  public String buildAlterAction(AlterAction action) throws Exception {
    if (action instanceof AlterTableAction) {
      AlterTableAction actionItem = (AlterTableAction)action;
      SqlCollection<SqlColumnDefinition> l_cols = actionItem.getColumnDefinitions();
      SqlAlterOptions l_alterOptions = actionItem.getAlterOption();
      if (l_alterOptions == SqlAlterOptions.ADD_COLUMN) {
        // Each column action carries exactly one column definition, and its size is checked first.
        if (l_cols.size() != 1)
          throw new ConnectorException("PostgreSqlDialect", "Add column action must have one column definition."); 
        StringBuffer bufsbc = new StringBuffer();
        bufsbc.append(" ADD COLUMN");
        bufsbc.append(" ").append(buildColumnDefinition(l_cols.get(0)));
        return bufsbc.toString();
      } 
      if (l_alterOptions == SqlAlterOptions.ALTER_COLUMN) {
        if (l_cols.size() != 1)
          throw new ConnectorException("PostgreSqlDialect", "Drop column action must have one column definition."); 
        StringBuffer bufsbc = new StringBuffer();
        bufsbc.append(" ALTER COLUMN");
        SqlColumnDefinition p_sqlce = l_cols.get(0);
        bufsbc.append(" ").append(buildOptions.quoteIdentifierWithDot(encodeIdentifier(p_sqlce.ColumnName, "\"", "\"")));
        // Size and scale come from the definition, as parseAlterAction fills them from the type
        // factors.
        StringBuilder t_sb = DialectUtilities.appendDataType(p_sqlce.DataType, p_sqlce.ColumnSize, p_sqlce.Scale);
        bufsbc.append(" SET DATA TYPE ").append(t_sb);
        return bufsbc.toString();
      } 
      if (l_alterOptions == SqlAlterOptions.DROP_COLUMN) {
        if (l_cols.size() != 1)
          throw new ConnectorException("PostgreSqlDialect", "Drop column action must have one column definition."); 
        StringBuffer bufsbc = new StringBuffer();
        bufsbc.append(" DROP COLUMN");
        if (actionItem.hasIfExistsForColumn())
          bufsbc.append(" IF EXISTS"); 
        SqlColumnDefinition p_sqlce = l_cols.get(0);
        bufsbc.append(" ").append(buildOptions.quoteIdentifierWithDot(encodeIdentifier(p_sqlce.ColumnName, "\"", "\"")));
        return bufsbc.toString();
      } 
      if (l_alterOptions == SqlAlterOptions.RENAME_TABLE) {
        // RENAME_TABLE and RENAME_COLUMN actions are cast to their own subclasses to reach the new
        // names.
        ReNameTableAction renameTableAction = (ReNameTableAction)actionItem;
        StringBuffer bufsbc = new StringBuffer();
        bufsbc.append(" RENAME TO");
        bufsbc.append(" ")
          .append(buildOptions.quoteIdentifierWithDot(
              encodeIdentifier(renameTableAction.getNameToTable().getName(), "\"", "\"")));
        return bufsbc.toString();
      } 
      if (l_alterOptions == SqlAlterOptions.RENAME_COLUMN) {
        ReNameColumnAction renameColumnAction = (ReNameColumnAction)actionItem;
        StringBuffer bufsbc = new StringBuffer();
        bufsbc.append(" RENAME COLUMN");
        bufsbc.append(" ")
          .append(buildOptions.quoteIdentifierWithDot(
              encodeIdentifier(renameColumnAction.getSrcColumn().getColumnName(), "\"", "\"")));
        bufsbc.append(" TO ")
          .append(buildOptions.quoteIdentifierWithDot(
              encodeIdentifier(renameColumnAction.getNameToColumn().getColumnName(), "\"", "\"")));
        return bufsbc.toString();
      } 
    } 
    return super.buildAlterAction(action);
  }
  
  public AlterAction parseAlterAction(SqlTokenizer p_tokenizer) throws Exception {
    SqlToken l_t = p_tokenizer.LookaheadToken2();
    // Recognizes ADD CONSTRAINT name ..., a bare PRIMARY/UNIQUE/CHECK constraint, and ADD [COLUMN]
    // followed by a column definition.
    if (l_t.equals("ADD")) {
      SqlCollection<SqlColumnDefinition> l_cols = new SqlCollection();
      p_tokenizer.NextToken();
      l_t = p_tokenizer.LookaheadToken2();
      if (l_t.equals("CONSTRAINT")) {
        p_tokenizer.NextToken();
        // The token after CONSTRAINT is parsed as a table reference and used as the constraint's
        // name.
        SqlTable index = SqlParser.parseTable(p_tokenizer, this);
        TableConstraint constraint = SqlParser.parseTableConstraint(p_tokenizer, 
            new SqlAlterTableStatement(this));
        return new AddConstraintAction(index, constraint);
      } 
      if (l_t.equals("PRIMARY") || l_t.equals("UNIQUE") || l_t
        .equals("CHECK")) {
        TableConstraint constraint = SqlParser.parseTableConstraint(p_tokenizer, 
            new SqlAlterTableStatement(this));
        return new AddConstraintAction(constraint);
      } 
      if (l_t.equals("COLUMN"))
        p_tokenizer.NextToken(); 
      SqlColumnDefinition l_sqlce = parseColumnDefinition(p_tokenizer);
      l_cols.add(l_sqlce);
      AddColumnAction actionItem = new AddColumnAction(l_cols, false, false);
      return (AlterAction)actionItem;
    } 
    if (l_t.equals("ALTER")) {
      p_tokenizer.NextToken();
      // ALTER [COLUMN] name is read by consuming tokens, so the column name is the token after the
      // optional COLUMN.
      l_t = p_tokenizer.NextToken();
      if (l_t.equals("COLUMN"))
        l_t = p_tokenizer.NextToken(); 
      SqlCollection<SqlColumnDefinition> l_cols = new SqlCollection();
      SqlColumnDefinition l_sqlce = new SqlColumnDefinition();
      l_sqlce.ColumnName = DialectUtilities.parseIdentifierName(l_t, this);
      l_t = p_tokenizer.LookaheadToken2();
      // SET must be followed by DATA, or null is returned. Both SET DATA TYPE and a bare TYPE are
      // accepted.
      if (l_t.equals("SET")) {
        p_tokenizer.NextToken();
        l_t = p_tokenizer.LookaheadToken2();
        if (!l_t.equals("DATA"))
          return null; 
        p_tokenizer.NextToken();
        l_t = p_tokenizer.LookaheadToken2();
      } 
      if (l_t.equals("TYPE")) {
        p_tokenizer.NextToken();
        // The first type factor is kept as the size. A scale given in the type, such as
        // numeric(10,2), is kept from the second factor.
        DataTypeDefinition lDefn = DialectUtilities.parseDataType(p_tokenizer, null);
        l_sqlce.DataType = lDefn.getDataType();
        if (lDefn.getFactors().length >= 1)
          l_sqlce.ColumnSize = lDefn.getFactors()[0]; 
        if (lDefn.getFactors().length >= 2)
          l_sqlce.Scale = lDefn.getFactors()[1]; 
        l_cols.add(l_sqlce);
        AlterColumnAction actionItem = new AlterColumnAction(l_cols);
        return (AlterAction)actionItem;
      } 
      // An ALTER without TYPE returns null instead of going to the base class.
      return null;
    } 
    if (l_t.equals("DROP")) {
      p_tokenizer.NextToken();
      l_t = p_tokenizer.NextToken();
      if (l_t.equals("COLUMN"))
        l_t = p_tokenizer.NextToken(); 
      boolean hasIfExists = false;
      // DROP [COLUMN] [IF EXISTS] name; EXISTS is required once IF is seen.
      if (l_t.equals("IF")) {
        p_tokenizer.EnsureNextToken("EXISTS");
        l_t = p_tokenizer.NextToken();
        hasIfExists = true;
      } 
      SqlCollection<SqlColumnDefinition> l_cols = new SqlCollection();
      SqlColumnDefinition l_sqlce = new SqlColumnDefinition();
      l_sqlce.ColumnName = DialectUtilities.parseIdentifierName(l_t, this);
      l_cols.add(l_sqlce);
      DropColumnAction actionItem = new DropColumnAction(l_cols, hasIfExists);
      return (AlterAction)actionItem;
    } 
    if (l_t.equals("RENAME")) {
      p_tokenizer.NextToken();
      SqlTable l_table = null;
      SqlGeneralColumn fromCol = null;
      // RENAME TO new_name renames the table. Any other RENAME is read as [COLUMN] old TO new.
      if (p_tokenizer.LookaheadToken2().equals("TO")) {
        p_tokenizer.NextToken();
        String name = DialectUtilities.parseIdentifierName(p_tokenizer.NextToken(), this);
        l_table = SqlTable.createBuilder(name).build();
        ReNameTableAction actionItem = new ReNameTableAction(l_table);
        return (AlterAction)actionItem;
      } 
      if (p_tokenizer.LookaheadToken2().equals("COLUMN"))
        p_tokenizer.NextToken(); 
      fromCol = SqlParser.parseColumn(p_tokenizer, this);
      p_tokenizer.EnsureNextToken("TO");
      String toCol = DialectUtilities.parseIdentifierName(p_tokenizer.NextToken(), this);
      SqlGeneralColumn renameToCol = new SqlGeneralColumn(toCol);
      ReNameColumnAction actionItem = new ReNameColumnAction(fromCol, renameToCol);
      return (AlterAction)actionItem;
    } 
    return super.parseAlterAction(p_tokenizer);
  }
  
  public String buildColumnDefinition(SqlColumnDefinition p_def) throws Exception {
    StringBuilder result = new StringBuilder();
    result.append(buildOptions.quoteIdentifierWithDot(
          encodeIdentifier(p_def.ColumnName, "\"", "\"")));
    // Example: integer with AutoIncrement set becomes serial, and bigint becomes bigserial; the
    // size and scale are then dropped. Any other type with AutoIncrement throws.
    if (StringUtils3.isNullOrEmpty(p_def.AutoIncrement)) {
      String typeDef = DialectUtilities.appendDataType(p_def.DataType, p_def.ColumnSize, p_def.Scale)
        .toString();
      result.append(" ").append(typeDef);
    } else if (StringUtils3.equalsIgnoreCase(p_def.DataType, "integer")) {
      result.append(" serial");
    } else if (StringUtils3.equalsIgnoreCase(p_def.DataType, "bigint")) {
      result.append(" bigserial");
    } else {
      throw new ConnectorException("PostgreSQLDialect", "The datatype \"" + p_def.DataType + "\" does not support auto increment.");
    } 
    // The default text is appended verbatim, without quoting or escaping.
    if (!StringUtils3.isNullOrEmpty(p_def.DefaultValue))
      result.append(" DEFAULT ").append(p_def.DefaultValue); 
    return result.toString();
  }
  
  /**
   * Example: key columns a and c among a, b, c give PRIMARY KEY(a, c), each name encoded and
   * quoted. With no key column, the base class builds the constraint.
   */
  public String buildTableConstraint(SqlCollection<SqlColumnDefinition> l_cols) throws Exception {
    StringBuilder result = new StringBuilder();
    for (SqlColumnDefinition sqlce : l_cols) {
      if (sqlce.IsKey) {
        if (result.length() > 0)
          result.append(", "); 
        result.append(buildOptions
            .quoteIdentifierWithDot(
              encodeIdentifier(sqlce.ColumnName, "\"", "\"")));
      } 
    } 
    if (result.length() > 0) {
      result.insert(0, "PRIMARY KEY(");
      result.append(")");
      return result.toString();
    } 
    return super.buildTableConstraint(l_cols);
  }
  
  public SqlColumnDefinition parseColumnDefinition(SqlTokenizer p_tokenizer) throws Exception {
    return DialectUtilities.parseColumnDefinition(p_tokenizer, null, this);
  }
  
  public String writeTerm(SqlExpression p_expr) throws Exception {
    // Only formula columns named NEGATE are built here, with a sub-builder using the PostgreSQL
    // options; every other term goes to the base class.
    if (p_expr instanceof SqlFormulaColumn) {
      SqlFormulaColumn l_fc = (SqlFormulaColumn)p_expr;
      String pre_op = l_fc.getColumnName();
      if (StringUtils3.equalsIgnoreCase(pre_op, "NEGATE")) {
        SqlBuilder subBuilder = SqlBuilder.createBuilder(this);
        subBuilder.setBuildOptions(buildOptions);
        return DialectUtilities.buildNegateColumn(l_fc, subBuilder);
      } 
    } 
    return super.writeTerm(p_expr);
  }
}
