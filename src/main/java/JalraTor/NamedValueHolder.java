/*
 * Adds nothing to ExpressionList; the name and expression go straight to its constructor.
 */
package JalraTor;

class NamedValueHolder extends ExpressionList
{
  public NamedValueHolder(String name, ExprNode expr)
  {
    super(name, expr);
  }
}
