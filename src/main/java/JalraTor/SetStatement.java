package JalraTor;

import cdata.sql.SqlParser;
import cdata.sql.Dialect;
import cdata.sql.ISqlQueryVisitor;
import cdata.sql.SqlStatement;
import cdata.sql.SqlTokenizer;

import java.util.Vector;

final class SetStatement extends SqlStatement { 
  /**
   * A leading GLOBAL, SESSION or LOCAL keyword sets the scope of the next assignment.
   */
  private static String[] SCOPE_NAMES = new String[] { "GLOBAL", "SESSION", "LOCAL" };
  private String[] variableScopes ;
  private String[] variableNames ;
  private Object[] variableValues ;
  private int count ;

  /**
   * Create a new set statement from a tokenizer and a dialect
   * @param st  A SqlTokenizer
   * @param dialect  A Dialect object
   * @exception Exception On failure
   */
  public SetStatement(SqlTokenizer st, Dialect dialect) throws Exception {
    super(dialect);
    count = 0;
    st.EnsureNextToken("SET");
    st.NextToken();
    parseAssignments(st);

    // An input with no assignments, such as a bare SET, is a syntax error.
    if (count == 0) {
      throw ErrorFactory4.create("sqlSyntaxException", "Syntax error.", new Object[0]);
    }
  }

  private SetStatement() { 
    super(null);
  }

  /**
   * Parse SET statement assignments
   * @param st  A SqlTokenizer
   * @exception Exception On failure
   */
  private void parseAssignments(SqlTokenizer st) throws Exception {
    // SET has been consumed, so the token after it starts the first assignment. An optional OPTION
    // keyword is skipped.
    String token = st.LastToken().Value;
    if (token.equalsIgnoreCase("OPTION"))
      token = st.NextToken().Value;

    Vector scopes = new Vector();
    Vector names = new Vector();
    Vector values = new Vector();
    while (!st.EOF()) {
      String variableScope = null ;
      String variableName = null ;
      Object variableValue = null ;

      for (int i = 0; i < SCOPE_NAMES.length; ++i)
        if (token.equalsIgnoreCase(SCOPE_NAMES[i])) {
          token = st.NextToken().Value;
          variableScope = SCOPE_NAMES[i].toUpperCase();
        }

      int is_special = 0;
      // For "@@x.y", x becomes the scope, e.g. "@@session.sql_mode" gives scope SESSION and name
      // sql_mode. A dotted name with more than two parts keeps only its first part as the name.
      if (token.startsWith("@@") && token.length() > 2) {
        String test_name = token.substring(2);
        if (test_name.contains(".")) {
          String[] parts = StringUtils3.split(test_name, ".");
          if (parts.length == 2) {
            variableScope = parts[0].toUpperCase();
            variableName = parts[1];
          } else {
            // Assume this must be a system variable even though it
            // isn't prefixed with a scope
            variableName = parts[0];
          }
        } else
          variableName = test_name;
      } else if (token.startsWith("@") && token.length() > 1) {
        // User variables get the scope "@".
        variableScope = "@";
        variableName = token.substring(1);
      } else if (token.equalsIgnoreCase("CHARACTER")) {
        token = st.NextToken().Value;
        if (token.equalsIgnoreCase("SET")) {
          is_special = 1;
          variableName = "CHARACTER SET";
          SqlParser.checkParameter(this, st);
          token = st.NextToken().Value;
          variableValue = token;
        }
      } else if (token.equalsIgnoreCase("NAMES")) {
        is_special = 1;
        variableName = "NAMES";
        SqlParser.checkParameter(this, st);
        token = st.NextToken().Value;
        String tmp_token = token;
        if (!st.EOF() && st.LookaheadToken2().Value.equalsIgnoreCase("COLLATE")) {
          st.NextToken();
          SqlParser.checkParameter(this, st);
          token = st.NextToken().Value;
          // SET NAMES cs COLLATE c is stored as the single value "cs.c".
          variableValue = tmp_token + "." + token;
        } else {
          variableValue = tmp_token;
        }
      } else if (token.equalsIgnoreCase("TRANSACTION")) {
        is_special = 1;
        variableName = "TRANSACTION";
        // SET TRANSACTION takes no value; everything to the end of the input is consumed and "" is
        // recorded.
        variableValue = "";
        while (!st.EOF()) {
          st.NextToken();
        }
      } else if (token.equalsIgnoreCase("ONE_SHOT")) {
        // ONE_SHOT sets no name, so the null check below always rejects it.
        is_special = 1;
      } else {
        variableName = token;
      }

      if (is_special == 0) {
        SqlParser.checkParameter(this, st);
        
        String equals = st.NextToken().Value;
        if (equals == null) {
          throw ErrorFactory4.create("sqlSyntaxException", "Syntax error.", new Object[0]);
        }
        if (!equals.equals("=")) {
          throw ErrorFactory4.create("sqlSyntaxException", "Syntax error.", new Object[0]);
        }
        
        SqlParser.checkParameter(this, st);
        variableValue = SqlParser.parseValue(st, this);
      }
      // Every assignment needs both a name and a value; a CHARACTER not followed by SET ends up
      // here.
      if ((variableName == null) || (variableValue == null))
        throw ErrorFactory4.create("sqlSyntaxException", "Syntax error.", new Object[0]);

      scopes.add(variableScope);
      names.add(variableName);
      values.add(variableValue);
      if (st.EOF())
        break;

      SqlParser.checkParameter(this, st);

      // Parsing stops at the first token that is not a comma; any tokens after it are not read.
      if (!st.LookaheadToken2().Value.equals(",")) {
        break;
      }
      st.NextToken();
      SqlParser.checkParameter(this, st);
      token = st.NextToken().Value;
    }

    count = names.size();
    variableScopes = new String[count];
    variableNames = new String[count];
    variableValues = new Object[count];
    for (int i1 = 0; i1 < count; ++i1) {
      variableScopes[i1] = (String)scopes.get(i1);
      variableNames[i1] = (String)names.get(i1);
      variableValues[i1] = values.get(i1);
    }
  }

  /**
   * Create a clone of this object
   * @return A cloned object
   */
  @Override
  public Object clone() {
    SetStatement q2 = new SetStatement();
    q2.copyFrom(this);
    return q2;
  }

  /**
   * Copies the state of another statement
   * @param q2  The statement to copy
   */
  @Override
  protected void copyFrom(SqlStatement q2) {
    super.copyFrom(q2);
    SetStatement a1 = (SetStatement)q2;
    // The arrays are shared with the source statement, not copied.
    variableScopes = a1.variableScopes;
    variableNames = a1.variableNames;
    variableValues = a1.variableValues;
    count = a1.count;
  }

  
  public int getCount() {
    return count ;
  }

  /**
   * Returns the variable/field scope for a given index
   * @param index  The index to lookup
   */
  public String getVariableScope(int index) {
    return variableScopes[index] ;
  }

  /**
   * Returns the variable/field name for a given index
   * @param index  The index to lookup
   */
  public String getVariableName(int index) {
    return variableNames[index] ;
  }

  /**
   * Returns the value for a variable/field for a given index
   * @param index  The index to lookup
   */
  public Object getVariableValue(int index) {
    return variableValues[index] ;
  }

  // ISqlQueryVisitor stuff.

  /**
   * Accepts a visitor to an SQL statement
   * @param visitor  A ISqlQueryVisitor object
   * @exception Exception On failure
   */
  @Override
  public void accept(ISqlQueryVisitor visitor) throws Exception { }
}
