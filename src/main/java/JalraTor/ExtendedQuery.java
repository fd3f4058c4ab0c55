/*
 * Subtype of EventWriter that declares no members of its own.
 */
package JalraTor;

public abstract interface ExtendedQuery extends EventWriter {
}
