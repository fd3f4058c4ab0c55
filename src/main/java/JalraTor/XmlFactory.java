package JalraTor;

import java.util.Vector;

/**
 * Builds the XML attributes and elements that schema nodes and rules write out as their views.
 */
public class XmlFactory {
  public static AtomAttribute createAttribute(String name, String value) {
    return new AtomAttribute(name, "", "", value);
  }

  public static AtomAttribute createAttribute(String name, int value) {
    return createAttribute(name, String.valueOf(value));
  }

  /**
   * An element with the given attributes and text, not yet attached to a parent.
   */
  public static XmlElement createElement(String name, Vector attributes, String text) {
    XmlElement element = new XmlElement(null, new ResourceName(name), attributes, new Vector(), 0, 0);
    element.setText(text);
    return element;
  }

  public static XmlElement createLeaf(String name, String text) {
    return createElement(name, new Vector(), text);
  }

  public static XmlElement createNode(String name, Vector children, String text) {
    XmlElement element = createElement(name, new Vector(), text);
    for (int i = 0; i < children.size(); i++) {
      element.appendChild((XmlElement) children.get(i));
    }
    return element;
  }
}
