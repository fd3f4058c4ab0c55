/*
 * Stack of ValueEntry objects held in a Vector, where topIndex marks the last element: size is
 * topIndex+1, and −1 means empty. Each push builds an entry from the two current flags, so
 * changing a flag affects only later pushes. The top accessors read the last entry, and each
 * ...All method applies one operation to every entry from bottom to top.
 */
package JalraTor;

import java.util.Vector;

public class ValueStack
{
  private Vector<ValueEntry> entries;
  private int topIndex;
  private boolean firstFlag = true;
  private boolean secondFlag = true;

  public ValueStack()
  {
    this.topIndex = -1;

    this.entries = new Vector();
    this.topIndex = -1;
  }

  public void setFirstFlag(boolean useCyclical) {
    this.firstFlag = useCyclical;
  }

  public void setSecondFlag(boolean useSelectPermission) {
    this.secondFlag = useSelectPermission;
  }

  public boolean isEmpty() {
    return this.topIndex < 0;
  }

  public int size() {
    return this.topIndex + 1;
  }

  public void push(String typeName) {
    this.entries.add(new ValueEntry(typeName, this.firstFlag, this.secondFlag));

    this.topIndex += 1;
  }

  public void pop() throws ConnectorException {
    // release runs before removal, so if it throws, the entry stays and topIndex is unchanged.
    // Popping an empty stack fails at get(−1).
    this.entries.get(this.topIndex).release();
    this.entries.remove(this.topIndex);

    this.topIndex -= 1;
  }

  /**
   * Like the other top accessors, this requires a non-empty stack.
   */
  public boolean topIsValid() {
    return this.entries.get(this.topIndex).isValid();
  }

  public int getTopType() {
    return this.entries.get(this.topIndex).getType();
  }

  public String getTopName() {
    return this.entries.get(this.topIndex).getName();
  }

  public String getTopString() {
    return this.entries.get(this.topIndex).toString();
  }

  public void applyToAll(String columnClassName) throws ConnectorException {
    for (int i = 0; i <= this.topIndex; i++)
      this.entries.get(i).apply(columnClassName);
  }

  public void resetAll() throws ConnectorException {
    for (int i = 0; i <= this.topIndex; i++)
      this.entries.get(i).reset();
  }

  public void setTopAll(String value) throws ConnectorException {
    for (int i = 0; i <= this.topIndex; i++)
      this.entries.get(i).set(value);
  }

  public void closeAll() throws ConnectorException {
    for (int i = 0; i <= this.topIndex; i++)
      this.entries.get(i).close();
  }

  public void bindAll(String name, String value) throws ConnectorException {
    for (int i = 0; i <= this.topIndex; i++)
      this.entries.get(i).bind(name, value);
  }
}
