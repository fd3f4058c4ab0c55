/*
 * Parses a MERGE statement into a target table, a source table, an ON search condition and an
 * ordered list of WHEN clause specs. It also supports visiting, deep copying and alias lookup over
 * those parts. The tokenizer constructor reads INTO, USING and ON in that fixed order, then hands
 * the rest to a loop over WHEN MATCHED and WHEN NOT MATCHED clauses. Peeking helpers read ahead
 * and backtrack before that loop consumes any token. The visitor and copy paths both branch on the
 * spec kind: update and insert specs carry column lists, while delete specs carry none.
 */
package cdata.sql;

import JalraTor.ErrorFactory4;
import JalraTor.StringUtils3;

public class SqlMergeStatement extends SqlStatement
{
  private SqlTable sourceTable;
  private SqlConditionNode searchCondition;
  /**
   * Holds the WHEN clauses in the order they appear in the statement; copyFrom appends to this
   * list, so a freshly built instance must start with it empty.
   */
  private SqlCollection<SqlMergeOpSpec> mergeOpSpecs = new SqlCollection<SqlMergeOpSpec>();

  public SqlMergeStatement(Dialect dialect)
  {
    super(dialect);
  }
  
  public SqlMergeStatement(SqlTokenizer tokenizer, Dialect dialect) throws Exception
  {
    super(dialect);
    // Rejects an input with no tokens before any token is consumed.
    if (tokenizer.EOF())
      throw tokenizer.MalformedSql(ErrorFactory4.format("Empty statement.", Boolean.valueOf(tokenizer.EOF())));

    // Consumes the leading statement keyword without checking its text; only the INTO that follows
    // is enforced.
    tokenizer.NextToken();
    tokenizer.EnsureNextToken("INTO");

    SqlTable tempTable = SqlParser.parseTable(tokenizer, this.dialect);
    this.tableName = tempTable.getName();
    // The table is rebuilt with an alias, and without an AS clause the alias is the table name
    // itself, so getResolvedTable can match the target by either.
    this.table = SqlTable.createBuilder(tempTable.getCatalog(), tempTable.getSchema(), tempTable.getName()).setAlias(parseAlias(tokenizer, tempTable.getName())).build();
    if (StringUtils3.isNullOrEmpty(this.table.getName()))
      throw tokenizer.MalformedSql(ErrorFactory4.format("Expected table name but statement ended prematurely."));

    tokenizer.EnsureNextToken("USING");
    tempTable = SqlParser.parseTable(tokenizer, this.dialect);
    this.sourceTable = SqlTable.createBuilder(tempTable.getCatalog(), tempTable.getSchema(), tempTable.getName()).setAlias(parseAlias(tokenizer, tempTable.getName())).build();
    if (StringUtils3.isNullOrEmpty(this.sourceTable.getName())) {
      throw tokenizer.MalformedSql(ErrorFactory4.format("Expected table name but statement ended prematurely."));
    }

    tokenizer.EnsureNextToken("ON");
    // The ON condition is normalized by parseSearchCondition before any WHEN clause is read.
    this.searchCondition = parseSearchCondition(tokenizer, this);

    parseMergeClauses(tokenizer);
  }
  
  public void setSourceTable(SqlTable table)
  {
    this.sourceTable = table;
  }

  public void setConditionNode(SqlConditionNode condition)
  {
    this.searchCondition = condition;
  }

  public void setMergeOpSpec(SqlCollection<SqlMergeOpSpec> mergeOpSpec)
  {
    this.mergeOpSpecs = mergeOpSpec;
  }
  
  public SqlTable getSourceTable()
  {
    return this.sourceTable;
  }

  public SqlConditionNode getSearchCondition()
  {
    return this.searchCondition;
  }

  public SqlCollection<SqlMergeOpSpec> getMergeOpSpec()
  {
    return this.mergeOpSpecs;
  }

  public void accept(ISqlQueryVisitor visitor) throws Exception
  {
    // Visits the source table, then the condition, then the columns of each update and insert
    // spec; delete specs leave colCol null and add nothing.
    this.sourceTable.accept(visitor);
    this.searchCondition.accept(visitor);

    for (SqlMergeOpSpec spec : this.mergeOpSpecs) {
      SqlCollection<?> colCol = null;
      if ((spec instanceof SqlMergeUpdateSpec))
        colCol = ((SqlMergeUpdateSpec)spec).getUpdateColumns();
      else if ((spec instanceof SqlMergeInsertSpec)) {
        colCol = ((SqlMergeInsertSpec)spec).getInsertColumns();
      }
      if (colCol != null)
        for (SqlColumn column : (SqlCollection<SqlColumn>)colCol)
          column.accept(visitor);
    }
  }

  public Object clone()
  {
    SqlMergeStatement retObj = new SqlMergeStatement((Dialect)null);
    retObj.copyFrom(this);
    return retObj;
  }

  @Override
  protected void copyFrom(SqlStatement stmt)
  {
    super.copyFrom(stmt);

    SqlMergeStatement rhs = (SqlMergeStatement)stmt;

    // Deep copies the source table and condition, so the source statement must have both set or
    // clone throws a NullPointerException.
    this.sourceTable = ((SqlTable)rhs.sourceTable.clone());
    this.searchCondition = ((SqlConditionNode)rhs.searchCondition.clone());

    for (SqlMergeOpSpec spec : rhs.mergeOpSpecs) {
      SqlMergeOpSpec f = null;
      // Each spec is rebuilt around a cloned column list, so edits to the copy's columns do not
      // reach the original statement.
      if (spec.getMergeOpType() == SqlMergeOpType.MERGE_UPDATE) {
        SqlCollection<SqlColumn> updateCols = ((SqlMergeUpdateSpec)spec).getUpdateColumns();
        f = new SqlMergeUpdateSpec((SqlCollection)updateCols.clone());
      }
      else if (spec.getMergeOpType() == SqlMergeOpType.MERGE_INSERT) {
        SqlCollection<SqlColumn> insertCols = ((SqlMergeInsertSpec)spec).getInsertColumns();
        f = new SqlMergeInsertSpec((SqlCollection)insertCols.clone());
      }
      else if (spec.getMergeOpType() == SqlMergeOpType.MERGE_DELETE)
        f = new SqlMergeDeleteSpec();
      this.mergeOpSpecs.add(f);
    }
  }

  public SqlTable getResolvedTable(String alias)
  {
    // Aliases are checked before names and the source before the target; for MERGE INTO t USING s
    // AS t, the lookup "t" returns the source table, because the target's default alias "t" is
    // checked second.
    SqlTable sourceTable = getSourceTable();
    SqlTable targetTable = getTable();

    if (StringUtils3.isEqual(sourceTable.getAlias(), alias))
      return sourceTable;
    if (StringUtils3.isEqual(targetTable.getAlias(), alias))
      return targetTable;
    if (StringUtils3.isEqual(sourceTable.getName(), alias))
      return sourceTable;
    if (StringUtils3.isEqual(targetTable.getName(), alias)) {
      return targetTable;
    }
    return super.getResolvedTable(alias);
  }
  
  private void parseMergeClauses(SqlTokenizer tokenizer)
    throws Exception
  {
    // Keeps reading WHEN clauses until lookahead finds no further token; any other token ends
    // parsing with a syntax error.
    while (!tokenizer.LookaheadToken2().IsEmpty()) {
      SqlToken token;
      if (isWhenMatchedThen(tokenizer)) {
        // These three calls skip WHEN MATCHED THEN, which isWhenMatchedThen has already confirmed
        // and then backtracked over.
        tokenizer.NextToken();
        tokenizer.NextToken();
        tokenizer.NextToken();
        token = tokenizer.NextToken();
        if (token.equals("DELETE")) {
          this.mergeOpSpecs.add(new SqlMergeDeleteSpec());
        }
        else if (token.equals("UPDATE"))
        {
          tokenizer.EnsureNextToken("SET");

          SqlCollection updateColCol = parseUpdateColumns(tokenizer, this);

          this.mergeOpSpecs.add(new SqlMergeUpdateSpec(updateColCol));
        }
        else
        {
          // Only DELETE and UPDATE may follow WHEN MATCHED THEN; the error reports the tokenizer
          // position.
          throw tokenizer.MalformedSql(ErrorFactory4.format("Syntax error near [{0}]", Integer.valueOf(tokenizer.currentPosition())));
        }
      }
      else if (isWhenNotMatchedThen(tokenizer))
      {
        // These four calls skip WHEN NOT MATCHED THEN, already confirmed by isWhenNotMatchedThen.
        tokenizer.NextToken();
        tokenizer.NextToken();
        tokenizer.NextToken();
        tokenizer.NextToken();

        tokenizer.EnsureNextToken("INSERT");
        tokenizer.EnsureNextToken("(");
        SqlCollection insertCols = SqlParser.parseColumnList(tokenizer, this);
        tokenizer.EnsureNextToken(")");
        tokenizer.EnsureNextToken("VALUES");
        tokenizer.EnsureNextToken("(");
        // Rewrites the entries of insertCols in place so that each column carries its VALUES
        // expression, and the spec then stores those columns.
        parseInsertValues(tokenizer, insertCols, this);
        tokenizer.EnsureNextToken(")");
        this.mergeOpSpecs.add(new SqlMergeInsertSpec(insertCols));
      }
      else
        throw tokenizer.MalformedSql(ErrorFactory4.format("Syntax error near [{0}]", Integer.valueOf(tokenizer.currentPosition())));
    }
  }

  private static String parseAlias(SqlTokenizer tokenizer, String defaultAlias) throws Exception
  {
    // Only the AS form is recognized; a bare alias after the table name is not consumed here.
    if (tokenizer.LookaheadToken2().equals("AS")) {
      tokenizer.NextToken();
      return tokenizer.NextToken().Value;
    }

    return defaultAlias;
  }

  private static SqlConditionNode parseSearchCondition(SqlTokenizer tokenizer, SqlStatement parent) throws Exception {
    SqlExpression condNode = SqlParser.parseExpression(tokenizer, parent);
    // A boolean constant false becomes a FALSE criteria. Any other expression that is not already
    // a condition node is wrapped as "expr IS TRUE"; for example ON flag becomes flag IS TRUE,
    // while ON a = b passes through unchanged.
    if ((!(condNode instanceof SqlValueExpression)) || (condNode.evaluate().getValueType() != SqlValueType.BOOLEAN))
    {
      if (!(condNode instanceof SqlConditionNode)) {
        condNode = new SqlCriteria(condNode, ComparisonType.IS, "PREDICT TRUE", 
          new SqlValueExpression(SqlValue.getTrueValueInstance()));
      }
    }
    else
      if (!condNode.evaluate().getValueAsBool(true))
        condNode = new SqlCriteria(null, ComparisonType.FALSE, null);
    return (SqlConditionNode)condNode;
  }

  private static SqlCollection<SqlColumn> parseUpdateColumns(SqlTokenizer tokenizer, SqlStatement parent)
    throws Exception
  {
    // Each assignment is parsed as a general expression and must come back as an EQUAL criteria
    // with a column on its left; for x = s.x, the result is a column x whose value is s.x.
    SqlCollection updateColumns = new SqlCollection();
    while (true) {
      // Captured before parsing so that the error message can quote the token where the bad
      // assignment started.
      SqlToken token = tokenizer.LookaheadToken2();
      SqlExpression nextCol = SqlParser.parseExpression(tokenizer, parent);
      if ((!(nextCol instanceof SqlCriteria)) || (!(((SqlCriteria)nextCol).getLeft() instanceof SqlGeneralColumn))) {
        throw tokenizer.MalformedSql(ErrorFactory4.format("Expected a column name or ','. Found '{0}' instead.", new Object[] { token.Value }));
      }
      if (((SqlCriteria)nextCol).getOperator() != ComparisonType.EQUAL) {
        throw tokenizer.MalformedSql(ErrorFactory4.format("Expected '=' but found '{0}'.", new Object[] { ((SqlCriteria)nextCol).getOperatorAsString() }));
      }

      SqlGeneralColumn column = (SqlGeneralColumn)((SqlCriteria)nextCol).getLeft();
      SqlExpression value = ((SqlCriteria)nextCol).getRight();
      column = new SqlGeneralColumn(column.getTable(), column.getColumnName(), value);
      updateColumns.add(column);
      token = tokenizer.LookaheadToken2();
      // The list ends at the first lookahead that is not a comma; the comma itself is consumed
      // only when another assignment follows.
      if (!token.equals(","))
        break;
      tokenizer.NextToken();
    }

    return updateColumns;
  }

  private static void parseInsertValues(SqlTokenizer tokenizer, SqlCollection<SqlColumn> insertCols, SqlStatement parent) throws Exception
  {
    // Values are matched to columns by position. With columns (a, b), the values (1, 2, 3) reach i
    // = 2 and throw, and an empty column list throws on the first pass.
    for (int i = 0; ; i++) {
      if (i >= insertCols.size()) {
        throw tokenizer.MalformedSql(ErrorFactory4.format("VALUES clause does not match with columns list."));
      }

      SqlExpression expr = SqlParser.parseExpression(tokenizer, parent);
      if (!(expr instanceof SqlExpression))
        throw tokenizer.MalformedSql(ErrorFactory4.format("Expected value but statement ended prematurely."));
      SqlExpression value;
      if (insertCols.size() > 0) {
        SqlGeneralColumn column = (SqlGeneralColumn)insertCols.get(i);
        value = expr;
        column = new SqlGeneralColumn(column.getTable(), column.getColumnName(), value);
        insertCols.set(i, column);
      }
      // Stops at the first token that is not a comma, leaving the closing parenthesis for the
      // caller to check.
      SqlToken token = tokenizer.LookaheadToken2();
      if (!token.equals(","))
        break;
      tokenizer.NextToken();
    }
  }

  private static boolean isWhenMatchedThen(SqlTokenizer tokenizer) throws Exception {
    boolean bRet = false;
    // Reads up to three tokens, stopping at the first one that does not match, and always
    // backtracks to pos so the caller sees the tokens unconsumed.
    if ((tokenizer != null) && (!tokenizer.EOF())) {
      int pos = tokenizer.currentPosition();
      if ((tokenizer.NextToken().equals("WHEN")) && (tokenizer.NextToken().equals("MATCHED")) && (tokenizer.NextToken().equals("THEN")))
        bRet = true;
      tokenizer.Backtrack(pos);
    }
    return bRet;
  }

  private static boolean isWhenNotMatchedThen(SqlTokenizer tokenizer) throws Exception {
    boolean bRet = false;
    if ((tokenizer != null) && (!tokenizer.EOF())) {
      int pos = tokenizer.currentPosition();
      // Same peek-and-backtrack approach as isWhenMatchedThen, but the sequence must be the four
      // tokens WHEN NOT MATCHED THEN.
      if (tokenizer.NextToken().equals("WHEN")) {
        SqlToken token1 = tokenizer.NextToken();
        if ((token1.equals("NOT")) && (tokenizer.NextToken().equals("MATCHED")))
        {
          SqlToken token3 = tokenizer.NextToken();
          if (token3.equals("THEN"))
            bRet = true;
        }
      }
      tokenizer.Backtrack(pos);
    }
    return bRet;
  }
}
