/*
 * Keeps a stack of SectionStack entries, one per pushed name, and index points at the top entry
 * (-1 when empty). Most operations act either on the top entry or on every entry from the bottom
 * up to index. push gives each new entry the current enabled flag, so setEnabled affects only
 * later pushes. pop clears the top entry before removing it, while clear rewinds every entry and
 * then empties the stack.
 */
package JalraTor;

import java.util.Vector;

/**
 * A stack of named sections.
 */
public class ContextStack {

  private Vector<SectionStack> stacks;
  /**
   * index stays equal to stacks.size() - 1 through push, pop and clear, so after two pushes index
   * is 1 and size() returns 2.
   */
  private int index = -1;
  private boolean enabled = true;

  public ContextStack() {
    stacks = new Vector<SectionStack> ();
    index = -1;
  }

  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  public boolean isEmpty() {
    return (index < 0);
  }

  public int size() {
    return index + 1;
  }

  public void push(String name) {
    SectionStack stack = new SectionStack(name, enabled);
    stacks.add(stack);
    index++;
  }

  public void pop() throws ConnectorException {
    // On an empty stack index is -1 and stacks.get throws, as it does in peekName and peekString;
    // only isTopOpen tests for emptiness first.
    SectionStack stack = stacks.get(index);
    stack.clear();
    stacks.remove(index);
    index--;
  }

  public boolean isTopOpen() {
    if (index < 0) {
      return false;
    }

    SectionStack stack = stacks.get(index);
    return stack.isAtStart();

  }

  public boolean containsName(String name) {
    for (int i = 0; i <= index; i++) {
      SectionStack stack = stacks.get(i);
      if (stack.getName().equals(name)) {
        return true;
      }
    }
    return false;
  }

  public String peekName() {
    SectionStack stack = stacks.get(index);
    return stack.getName();
  }

  public String peekString() {
    SectionStack stack = stacks.get(index);
    return stack.toString();
  }

  public void setAt(String value, int i) throws ConnectorException {
    SectionStack stack = stacks.get(i);
    stack.push(value);
  }

  public void applyToAll(String value) throws ConnectorException {
    for (int i = 0; i <= index; i++) {
      SectionStack stack = stacks.get(i);
      stack.push(value);
    }
  }

  public void finishAll() throws ConnectorException {
    for (int i = 0; i <= index; i++) {
      SectionStack stack = stacks.get(i);
      stack.pop();
    }
  }

  public void setAllAttr(String attrName, String value) throws ConnectorException {
    for (int i = 0; i <= index; i++) {
      SectionStack stack = stacks.get(i);
      stack.addAttribute(attrName, value);
    }
  }

  public void setAttr(String attrName, String value, int i) throws ConnectorException {
    SectionStack stack = stacks.get(i);
    stack.addAttribute(attrName, value);
  }

  public void applyAllNamed(String name) throws ConnectorException {
    for (int i = 0; i <= index; i++) {
      SectionStack stack = stacks.get(i);
      stack.setValue(name);
    }
  }

  public void clear() throws ConnectorException {
    for (SectionStack stack : stacks) {
      stack.rewind();
    }

    stacks.clear();
    index = -1;
  }

  /**
   * Clears every entry but leaves them on the stack and index unchanged.
   */
  public void releaseAll() throws ConnectorException {
    for (SectionStack stack : stacks) {
      stack.clear();
    }
  }

}
