/*
 * Reads an optional object-kind keyword: parseType looks at the upcoming SQL token with
 * LookaheadToken2 and, for TABLE, FUNCTION or PROCEDURE, records that kind and calls NextToken to
 * move past it.
 */
package JalraTor;

import cdata.sql.SqlToken;
import cdata.sql.SqlTokenizer;

final class ObjectTypeParser { 


	private final SqlTokenizer tokenizer;
  /**
   * Stays TABLE when no keyword matches or parseType is never called.
   */
  private ObjectKind type = ObjectKind.TABLE;

  public ObjectTypeParser(SqlTokenizer tokenizer) { 
    this.tokenizer = tokenizer;
  }

  public void parseType() throws Exception {
    SqlToken token = tokenizer.LookaheadToken2();
    if (token.equals("TABLE")) {
      this.type = ObjectKind.TABLE;
      tokenizer.NextToken();
    }
    else if (token.equals("FUNCTION")) {
      this.type = ObjectKind.FUNCTION;
      tokenizer.NextToken();
    }
    else if (token.equals("PROCEDURE")) {
      this.type = ObjectKind.PROCEDURE;
      tokenizer.NextToken();
    }
  }

  public ObjectKind getType() { 
    return type;
  }
}
