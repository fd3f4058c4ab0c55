/*
 * Marker interface that adds no members to Tagged.
 */
package JalraTor;

public interface MimeHandler extends Tagged {
}
