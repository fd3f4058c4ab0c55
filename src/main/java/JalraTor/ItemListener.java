/*
 * Callback for a keyed, indexed string value plus one flag.
 */
package JalraTor;

public interface ItemListener {
    void onItem(String key, int index, String value, boolean fromItem);
}
