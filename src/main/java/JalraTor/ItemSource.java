/*
 * An ItemContainer2 whose contents can be read as a list of Value objects.
 */
package JalraTor;

import java.util.List;

interface ItemSource extends ItemContainer2 {
    List<Value> getItems();
}
