/*
 * Abstract base that leaves a run step and a count to subclasses.
 */
package JalraTor;

abstract class Operation2 {

  public abstract void run();

  public abstract int count();

}
