package JalraTor;

import java.util.Vector;

/**
 * A simple data element: a typed value with a length range and, optionally, a list of the values
 * it may take.
 */
public class SdeElement extends ColumnSpec {
  private int type;
  private int minLength;
  private int maxLength;
  private Vector values = new Vector();
  private String codeDescription = "";

  @Override
  public int getKind() {
    return 1;
  }

  @Override
  public int getFlags() {
    // Each simple element counts once in the flags of the sequence that holds it.
    return 1;
  }

  @Override
  public int getLength() {
    return maxLength;
  }

  public int getType() {
    return type;
  }

  public void setType(int value) {
    type = value;
  }

  public int getMinLength() {
    return minLength;
  }

  public void setMinLength(int value) {
    minLength = value;
  }

  public int getMaxLength() {
    return maxLength;
  }

  public void setMaxLength(int value) {
    maxLength = value;
  }

  public void setValues(Vector values) {
    this.values = (values == null) ? new Vector() : values;
  }

  public void addEnumValue(String value) {
    values.add(value);
  }

  public void setCodeDescription(String description) {
    codeDescription = description;
  }

  public void addValueList(String list) {
    // The list is comma separated; a missing or empty list leaves every value allowed.
    if (list == null || list.length() == 0)
      return;
    String[] items = list.split(",");
    for (int index = 0; index < items.length; index++) {
      String item = items[index].trim();
      if (item.length() > 0)
        values.add(item);
    }
  }

  public boolean matchesValue(String value) {
    return values.isEmpty() || values.contains(value);
  }

  @Override
  public XmlElement getOwner() {
    // Written with the attribute names that SchemaParser reads a declaration back from.
    StringBuilder list = new StringBuilder();
    for (int index = 0; index < values.size(); index++) {
      if (index > 0)
        list.append(',');
      list.append(values.get(index));
    }
    Vector attributes = new Vector();
    attributes.add(XmlFactory.createAttribute("name", getName()));
    attributes.add(XmlFactory.createAttribute("type", type));
    attributes.add(XmlFactory.createAttribute("minOccurs", getSize()));
    attributes.add(XmlFactory.createAttribute("maxOccurs", getScale()));
    attributes.add(XmlFactory.createAttribute("minLen", minLength));
    attributes.add(XmlFactory.createAttribute("maxLen", maxLength));
    attributes.add(XmlFactory.createAttribute("enum", list.toString()));
    return XmlFactory.createElement("sde", attributes, "");
  }
}
