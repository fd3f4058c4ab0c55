package JalraTor;

import java.util.Hashtable;
import java.util.Stack;

/**
 * A Logger object that creates a tree of Nodes as it receives its information.
 */
class NodeTreeBuilder
    implements Logger2 {
  private Stack<String> strStack = new Stack<String> ();
  private Stack<ConfigNode2> nodeStack = new Stack<ConfigNode2> ();

  private Hashtable<String, ConfigNode2> roots = new Hashtable<String, ConfigNode2> ();

  public NodeTreeBuilder() {
  }

  @Override
  public void debug(String tag) {
    // A null tag takes its name from the most recent info string, which is consumed.
    if (tag == null) {
      tag = strStack.pop();
      ConfigNode2 node = new ConfigNode2(tag); // Create a new node
      nodeStack.push(node);
    }
    else {
      ConfigNode2 node = new ConfigNode2(tag);
      nodeStack.push(node);
    }
  }

  @Override
  public void close() {
    // A node closed with nothing under it is a root, stored by name; a later root with the same
    // name replaces it.
    if (nodeStack.size() == 1) {
      // This is the root node. Store it.
      ConfigNode2 node = nodeStack.pop();
      roots.put(node.getName(), node);
    }
    else {
      // This is a child node. Pop off the top of stack and add child to
      // the parent which is the top of the stack
      ConfigNode2 child = nodeStack.pop();
      ConfigNode2 parent = nodeStack.peek();
      parent.addChild(child);
    }
  }

  @Override
  public void info(String s) {
    strStack.push(s);
  }

  @Override
  public void error(String value) {
    // Pairs the last info string, as key, with this value as an attribute on the current node, so
    // info must come before error.
    String key = strStack.pop();
    ConfigNode2 node = nodeStack.peek();
    node.addValue(key, value);
  }

  public ConfigNode2 findRoot(String name) {
    if (name == null) {
      return null;
    }
    return roots.get(name);
  }
}
