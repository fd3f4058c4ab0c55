/*
 * Builds an XML tree from path strings and serializes it. Each path is split on slashes into steps
 * written as name, name[index] or name@attribute. add walks or extends the tree one step at a time
 * with a cursor that is reset after every call, so each path is resolved from the roots. Missing
 * siblings up to a requested index are created empty, and row mode adds extra handling for Row
 * children. toString writes the roots in order after an optional XML declaration.
 */
package JalraTor;

import java.util.Vector;

public class XmlPathWriter {
  private boolean xmlDeclaration = true;
  private boolean rowMode=false;
  /**
   * Top-level nodes in document order; several roots give several top-level elements in the
   * output.
   */
  private Vector roots;
  /**
   * Cursor for the path being added; null means the next step is looked up among the roots.
   */
  private XmlNode2 current;
  StringBuilder buffer = new StringBuilder();

  public XmlPathWriter() {
    this.roots = new Vector();
  }

  public XmlPathWriter(Vector paths, Vector values) {
    this.roots = new Vector();

    // Lists of different length add nothing; null entries become empty strings, and a pair that
    // fails to add is skipped.
    if (paths.size() != values.size())
      return;

    for (int i = 0; i < paths.size(); i++) {
      try {
        this.add(StringUtils3.defaultIfNull((String)paths.get(i), ""),
          StringUtils3.defaultIfNull((String)values.get(i), ""));
      } catch (Exception ex) {}
    }
  }

  public void add(String xpath)
    throws ConnectorException
  {
    add(xpath, "");
  }

  public void add(String xpath, String value)
    throws ConnectorException
  {
    add(xpath, value, true);
  }

  public void add(String xpath, String value, boolean checkInner)
    throws ConnectorException
  {
    try
    {
      String[] xpaths = StringUtils3.split(xpath, false, '/');

      for (int i = 0; i < xpaths.length; ++i) {
        String elementXPath = xpaths[i];
        // Empty steps, such as the one before a leading slash, are ignored.
        if (elementXPath.equals("")) {
          continue;
        }
        String elementName = getElementName(elementXPath);

        // Index 0 is the first element with this name among its siblings; steps without brackets
        // use 0.
        int elementIndex = 0;
        if (elementXPath.indexOf(91) > -1) {
          elementIndex = parseIndex(elementXPath);
        }
        String attrName = getAttributeName(elementXPath);
        if (this.current == null)
        {
          int nodesFound = 0;

          // In row mode the first root whose first child is named Row is taken, whatever the
          // step's name.
          for (int j = 0; j < this.roots.size(); ++j) {
            XmlNode2 node = (XmlNode2)this.roots.get(j);
            if ((this.rowMode) && (node.getChildren().size() > 0) && (node.getChild(0).getName().equals("Row")))
            {
              this.current = node;
              break;
            }
            if (node.getName().equals(elementName)) {
              if (elementIndex == nodesFound) {
                this.current = node;
                break;
              }
              nodesFound++;
            }

          }

          // Outside row mode, missing roots of this name are added empty until the index is
          // reached; for /a[2] with no a roots, two empty a roots come first.
          while ((!this.rowMode) && (nodesFound < elementIndex)) {
            this.roots.add(new XmlNode2(elementName, "", "", null, checkInner));
            nodesFound++;
          }

          if (this.current == null) {
            // A new root carries the value only when it is the path's last step.
            this.current = new XmlNode2(elementName, (i == xpaths.length - 1) ? value : "", attrName, null, checkInner);
            this.roots.add(this.current);
          }
          else
          {
            if (!(StringUtils3.isEmpty(attrName))) {
              this.current.addAttribute(attrName, value);
            }
            else {
              if ((this.rowMode) && (elementIndex > 0) && (this.current.getChildren().size() > 0) && (this.current.getChild(0).getName().equals("Row")))
              {
                XmlNode2 newNode = new XmlNode2("Row", value, attrName, null, checkInner);

                this.current.addChild(newNode);
                this.current = newNode;
              }

            }

          }

        }
        else
        {
          // counts matches from -1, so it ends as the index of the last match
          int nodesFound = -1;
          // Position of the matched child among all the children, used to step into it.
          int lastNodeFound = -1;

          boolean nodeFound = false;
          // The scan stops once the index-th match is seen. For children a, b, a and step a[1], it
          // ends with nodesFound 1 and lastNodeFound 2.
          for (int j = 0; (nodesFound < elementIndex) && (j < this.current.getChildren().size()); ++j) {
            if (this.current.getChild(j).getName().equals(elementName)) {
              nodeFound = true;
              nodesFound++;
              lastNodeFound = j;
            }
          }

          if (!(nodeFound))
          {
            // In row mode, when the number of roots equals the index, each root with the cursor's
            // name has its value copied into a new Row child of the first root, and every root but
            // the first is dropped.
            if ((this.rowMode) && (this.roots.size() == elementIndex) && (elementName.equals("Row"))) {
              for (int j = 0; j < this.roots.size(); ++j) {
                XmlNode2 node = (XmlNode2)this.roots.get(j);
                if (node.getName().equals(this.current.getName()))
                {
                  XmlNode2 rowNode = new XmlNode2("Row", node.getValue());

                  ((XmlNode2)this.roots.get(0)).addChild(rowNode);
                  nodesFound++;
                }
              }

              this.roots.setSize(1);
            }

            // Pads with empty siblings so the new node lands at the index. For b[2] with no b
            // children, nodesFound goes from -1 to 1 while two empty b nodes are added, so the new
            // node is the third.
            while (nodesFound < elementIndex - 1) {
              XmlNode2 node = new XmlNode2(elementName, "", "", null, checkInner);
              this.current.addChild(node);
              nodesFound++;
            }

            // The element takes the value only on the last step without an attribute; an attribute
            // step puts the value on the attribute instead.
            XmlNode2 node = new XmlNode2(elementName, (StringUtils3.isEmpty(attrName) && (i == xpaths.length - 1)) ? 
              value : "", null, null, checkInner);

            node.addAttribute(attrName, !(StringUtils3.isEmpty(attrName)) ? value : "");
            this.current.addChild(node);
            this.current = node;
          }
          else if (nodesFound == elementIndex)
          {
            // On the last step an existing match has its value or attribute overwritten and its
            // escape flag set from checkInner; on middle steps the cursor just moves into it.
            if (i == xpaths.length - 1) {
              this.current = this.current.getChild(lastNodeFound);
              if (!(StringUtils3.isEmpty(attrName)))
                this.current.addAttribute(attrName, value);
              else {
                this.current.setValue(value);
              }
              this.current.setEscapeValue(checkInner);
            }
            else {
              this.current = this.current.getChild(lastNodeFound);
            }
          }
          else
          {
            if (nodesFound >= elementIndex) {
              throw new ConnectorException("Invalid Xpath", "XPath index is invalid.  You have skipped a repeated element.");
            }
            if ((this.rowMode) && (elementName.equals("Row")))
            {
              XmlNode2 node = new XmlNode2(elementName, value, attrName, null, checkInner);
              this.current.addChild(node);
              if (i != xpaths.length - 1) {
                this.current = node;
              }
            }
            else if ((this.rowMode) && (elementIndex > 0) && (this.current.getChild(0).getChildren().size() > 0) && (this.current.getChild(0).getChild(0).getName().equals("Row")))
            {
              this.current = this.current.getChild(lastNodeFound);
              XmlNode2 newNode = new XmlNode2("Row", value, attrName, null, checkInner);

              this.current.addChild(newNode);
              this.current = newNode;
            }
            else
            {
              // Some matches exist but fewer than the index. With two b children and step b[3],
              // one empty b is added and the new node becomes the fourth b, at index 3.
              while (nodesFound < elementIndex - 1) {
                XmlNode2 node = new XmlNode2(elementName, "", "", null, checkInner);

                this.current.addChild(node);
                nodesFound++;
              }

              XmlNode2 node = new XmlNode2(elementName, value, attrName, null, checkInner);
              this.current.addChild(node);
              this.current = node;
            }
          }
        }
      }

    } catch (ConnectorException ex) {
      // Index errors surface as a DataFormatException with the original details.
      throw new DataFormatException("Error adding XPath: " + ex.getDetails());
    } finally {
      // Resetting the cursor makes the next add start from the roots, even after a failure.
      this.current = null;
    }
  }

  public void clear()
    throws ConnectorException
  {
    // Each root is reset before the list is emptied; xmlDeclaration and rowMode keep their values.
    for (int i = 0; i < this.roots.size(); ++i) {
      ((XmlNode2)this.roots.get(i)).reset();
    }
    this.roots.clear();

    this.current = null;
    this.buffer.setLength(0);
  }

  private String getAttributeName(String xpath) {
    int idx = xpath.indexOf(64);
    if (idx == -1) {
      return "";
    }
    return xpath.substring(idx + 1);
  }

  /**
   * Reads the text between the first [ and ]; an index that is not a number becomes a
   * ConnectorException naming the path.
   */
  private int parseIndex(String xpath)
    throws ConnectorException
  {
    int start = xpath.indexOf(91);
    int end = xpath.indexOf(93);
    String indexStr = "0";
    if ((start >= 0) && (end >= 0)) {
      indexStr = xpath.substring(start + 1, end);
    }

    try
    {
      return StringUtils3.parseInt(indexStr);
    } catch (Exception ex) {
      throw new ConnectorException("RSBXmlWriter Error", "Illegal XPath, predicate only supports indicies. XPath=" + xpath); }
  }

  /**
   * The name ends at the first [ or, if there is none, at the first @; a@x gives a.
   */
  private String getElementName(String xpath)
  {
    int start = xpath.indexOf(91);
    if (start >= 0) {
      return xpath.substring(0, start);
    }
    if (xpath.indexOf(64) >= 0) {
      return xpath.substring(0, xpath.indexOf(64));
    }
    return xpath;
  }

  public void setXmlDeclaration(boolean value)
  {
    this.xmlDeclaration = value;
  }

  public void setRowMode(boolean rowMode) {
    this.rowMode=rowMode;
  }

  public String toString() {
    // The text is rebuilt from the roots on every call.
    this.buffer.setLength(0);
    if (this.xmlDeclaration)
      this.buffer.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
    for (int i = 0; i < this.roots.size(); ++i) {
      ((XmlNode2)this.roots.get(i)).appendXml("", this.buffer);
    }
    return this.buffer.toString();
  }

  /**
   * Builds a sample SOAP envelope plus nested, repeated and indexed paths, then prints the XML or
   * the error details.
   */
  public static void main(String[] args) {
    try {
      XmlPathWriter w = new XmlPathWriter();
      w.add("/soap:Envelope@xmlns:soap", "http://schemas.xmlsoap.org/soap/envelope/");
      w.add("/soap:Envelope@xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
      w.add("/soap:Envelope@xmlns:xsd", "http://www.w3.org/2001/XMLSchema");
      w.add("/soap:Envelope/soap:Header");
      w.add("/soap:Envelope/soap:Header/RequestHeader@xmlns", "https://adwords.google.com/api/adwords/cm/v201109_1");
      w.add("/soap:Envelope/soap:Header/RequestHeader/authToken@xmlns", "https://adwords.google.com/api/adwords/cm/v201109_1");
      w.add("/soap:Envelope/soap:Header/RequestHeader/authToken", "******");
      w.add("/a/b/c");
      w.add("/a/b/d", "TestD");
      w.add("/a/b/e", "TestE");
      w.add("/a/b/f/a", "TestFA");
      w.add("/a/b/f/b", "TestFB");
      w.add("/a/b/f/b", "TestFC");
      w.add("/a/b/f/b[1]", "TestFC");
      w.add("/a/b/f[1]/a", "TestFA");
      w.add("/a/b/f[1]/b", "TestFB");
      w.add("/a/b/f[1]/b", "TestFC");
      w.add("/a/b/f[1]/b[1]", "TestFC");
      w.add("/a/b/f[1]/b[2]", "TestFC");
      w.add("/a/b/f/b", "TestFZ");
      w.add("/a/b/g", "TestG");
      System.out.println(w.toString());
    } catch (ConnectorException ex) {
      System.out.println(ex.getDetails());
    }
  }
}
