/*
 * Ordered node collection that is both a Value and a raw List; List get reads nodes through
 * getNodeAt.
 */
package JalraTor;

import java.util.List;

interface Condition2 extends Value, List {
  int getCount();

  Value getNodeAt(int i);

  void addNode(Value node);

  int mergeWith(Condition2 condition, QueryContext context);

  void setEnabled(boolean enabled);

  @Override
  default Object get(int index) {
    return getNodeAt(index);
  }
}
