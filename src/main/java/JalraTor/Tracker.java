/*
 * Adds nothing to ResultListener2; implementers accept exactly its calls.
 */
package JalraTor;

public interface Tracker extends ResultListener2 {

}
