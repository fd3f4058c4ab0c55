/*
 * An interface that adds no members to ResponseHandler.
 */
package JalraTor;

public abstract interface ResponseHandler3
  extends ResponseHandler
{}
