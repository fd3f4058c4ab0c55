/*
 * Provides a list of names and reports whether that list is complete.
 */
package JalraTor;

public interface ValueListSource {
    String[] getNames();

    boolean isComplete();
}
