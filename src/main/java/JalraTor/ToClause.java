/*
 * Parses a TO clause of the form "TO target[, target...] [WITH name value ...]". The constructor
 * reads table references until no comma follows, then, if WITH comes next, reads name and value
 * token pairs until the tokenizer has no more tokens. For example, "TO a, b WITH k v" yields the
 * targets a and b and one option named k with value v.
 */
package JalraTor;

import cdata.sql.SqlCollection;
import cdata.sql.SqlTokenizer;

final class ToClause extends SqlClause
{

  public ToClause()
  {
  }

  public ToClause(SqlTokenizer tk) throws Exception
  {
    super(tk);
    tk.EnsureNextToken("TO");
    // A single TableRef reads each target in turn; calling parse again moves it on to the next
    // reference in the token stream.
    TableRef tref = new TableRef(tk);
    // Read the comma-separated list of targets
    while (true)
    {
      tref.parse();
      items.add(tref.getTableReference());
      // Peeking keeps the token after a target in the stream when it is not a comma, so the WITH
      // check below still sees it.
      if (!tk.LookaheadToken2().equals(","))
      {
        break;
      }
      tk.NextToken();
    }
    if (!tk.LookaheadToken2().equals("WITH"))
    {
      return;
    }
    tk.NextToken();
    // After WITH, at least one pair is read; because the loop stops only when the tokenizer is
    // empty, the options must run to the end of the input.
    do
    {
      NameValue2 val = new NameValue2();
      val.name = tk.NextToken().Value;
      val.value = tk.NextToken().Value;
      withOptions.add(val);
    } while (!tk.LookaheadToken2().IsEmpty());
  }

  @Override
  public Object clone()
  {
    ToClause ret = new ToClause();
    ret.copyFrom(this);
    // The clone is given the same target collection object, not a new copy of it.
    ret.items = items;
    return ret;
  }

  public SqlCollection<NameValue2> getWithOptions()
  {
    return withOptions;
  }

  private SqlCollection<String> items = new SqlCollection<String>();

  private SqlCollection<NameValue2> withOptions = new SqlCollection<NameValue2>();
}
