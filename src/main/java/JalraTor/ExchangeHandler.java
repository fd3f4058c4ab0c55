/*
 * An interface that adds no members to RowWriter2.
 */
package JalraTor;

public abstract interface ExchangeHandler
  extends RowWriter2
{}
