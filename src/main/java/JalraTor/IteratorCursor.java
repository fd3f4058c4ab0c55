package JalraTor;

import java.util.Iterator;

/** Cursor over an iterator that allows uniform enumeration
  * of collection based structures. */
class IteratorCursor implements ResultSource2 {

  private Iterator iterator = null;
  private Object current = null;

  IteratorCursor(Iterator iterator) {
    this.iterator = iterator;
  }

  @Override
  public boolean moveNext() {
    // At the end the previous current value stays in place; before the first next it is null.
    if(!iterator.hasNext()) return false;
    current = iterator.next();
    return true;
  }

  @Override
  public Object getCurrent() {
    return current;
  }

}
