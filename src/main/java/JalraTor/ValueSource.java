/*
 * Anything that can report JoinRowStats through getStats.
 */
package JalraTor;

public interface ValueSource {
    JoinRowStats getStats();
}
