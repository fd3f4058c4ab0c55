/*
 * One element of an XML tree. It holds its name parts in a ResourceName, attribute and namespace
 * vectors, and optional text. Its children form a doubly linked list through firstChild,
 * lastChild, prev and next, with childCount and a lazily built childCache kept alongside.
 * selectPath walks a slash-separated path, one token per selectStep call, accepting ".", "..",
 * plain or prefixed names, "*", and bracket selectors for a 1-based position, an attribute test or
 * last(). Every method that changes the links clears childCache. The ResourceName may be shared,
 * and ensureProps copies it before a change.
 */
package JalraTor;

import java.util.StringTokenizer;
import java.util.Vector;

/***
 * <p>Description: A class that represents a single element in a pure XML tree structure.</p>
 *
 */
public class XmlElement extends ElementBase
{
  private XmlElement parent;
  private XmlElement prev;
  private XmlElement next;
  private XmlElement firstChild;
  private XmlElement lastChild;

  /**
   * Raw vectors: namespaces hold XmlAttribute2 and attributes hold AtomAttribute, as the casts in
   * resolveNamespace, getAttribute and hasAttribute require.
   */
  Vector namespaces;
  Vector attributes;
  /**
   * Children in list order; null means it must be rebuilt by getChildren.
   */
  Vector childCache;

  private StringBuilder text;

  int index;
  int size;
  int depth;
  int count;

  private int childCount;

  /**
   * False when props may be shared, which is the case with the package constructor or after clone.
   * ensureProps copies props before it is changed.
   */
  private boolean ownsProps;
  private ResourceName props;

  public XmlElement()
  {
    namespaces = new Vector();
    attributes = new Vector();
    props = new ResourceName();
    ownsProps = true;
  }

  public XmlElement(XmlElement parent, String path, String name, String prefix, String uri, Vector atts, Vector nss,
    int index, int depth)
  {
    this.parent = parent;

    props = new ResourceName(prefix, uri, path, name);
    ownsProps = true;

    attributes = atts;
    namespaces = nss;
    this.index = index;
    this.depth = depth;
  }

  XmlElement(XmlElement parent, ResourceName props, Vector atts, Vector nss, int index, int depth)
  {
    this.parent = parent;
    this.props = props;
    ownsProps = false;

    attributes = atts;
    namespaces = nss;
    this.index = index;
    this.depth = depth;
  }

  public int getIndex()
  {
    return index;
  }

  public int getSize()
  {
    return size;
  }

  public int getCount()
  {
    return count;
  }

  public int getDepth()
  {
    return depth;
  }

  public Vector getNamespaces()
  {
    return namespaces;
  }

  public Vector getAttributes()
  {
    return attributes;
  }

  /**
   * Returns the value of the first attribute whose name matches exactly, case-sensitive, or ""
   * when none does, so a missing attribute looks the same as an empty one.
   */
  public String getAttribute(String name) throws ProtocolException
  {
    for (int i = 0; i < attributes.size(); i++)
    {
      AtomAttribute att = (AtomAttribute)attributes.elementAt(i);

      if (att.getName().equals(name))
      {
        return att.getValue();
      }
    }

    return "";
  }

  public String getName()
  {
    return props.fullName;
  }
  
  public String getPrefix()
  {
    return props.path;
  }

  public String getUri()
  {
    return props.schema;
  }

  public String getFullName()
  {
    return props.getLocation();
  }

  public String getBaseName()
  {
    return props.name;
  }

  /**
   * Goes through ensureProps so that a shared ResourceName is copied before it changes.
   */
  public void setUri(String uri)
  {
    ensureProps().setName(uri);
  }

  /**
   * Built recursively from the root, each level adding "/" and its name: a root "a" with child "b"
   * gives "/a/b".
   */
  public String getPath()
  {
    String path = "";

    if (parent != null)
    {
      path = parent.getPath();
    }

    return path + "/" + getName();
  }

  public int getChildCount()
  {
    return childCount;
  }

  public XmlElement getFirstChild()
  {
    return firstChild;
  }

  public XmlElement getNextSibling()
  {
    return next;
  }

  public XmlElement getParent()
  {
    return parent;
  }

  /**
   * Copy-on-write: copies props when it is null or not owned, then marks it owned, so later
   * changes affect only this element.
   */
  ResourceName ensureProps()
  {
    if (props == null || ownsProps == false)
    {
      props = new ResourceName(props);
      ownsProps = true;
    }
    return props;
  }

  /**
   * Replaces props with a new owned instance; an element that shared the old one keeps it
   * unchanged.
   */
  public void setProps(String fullName, String uri, String prefix)
  {
    props = new ResourceName(fullName, uri, prefix);
    ownsProps = true;
  }

  public int getNodeCount()
  {
    return childCount;
  }

  /**
   * Built once by walking the linked list and then reused until a change clears the cache. Callers
   * get the cached Vector itself.
   */
  public Vector getChildren()
  {
    if (childCache == null)
    {
      childCache = new Vector(childCount);
      
      for (XmlElement c = firstChild; c != null; c = c.next)
      {
        childCache.add(c);
      }
    }
    
    return childCache;
  }

  /**
   * Matches a namespace entry by its name or by its value, looking at this element first and then
   * its ancestors. Returns "" when nothing up to the root matches.
   */
  public String resolveNamespace(String name)
  {
    for (int i = 0; i < namespaces.size(); i++)
    {
      XmlAttribute2 ns = (XmlAttribute2)namespaces.get(i);

      if (ns.getName().equals(name) || ns.getValue().equals(name))
      {
        return ns.getValue();
      }
    }

    return parent != null ? parent.resolveNamespace(name) : "";
  }

  public XmlElement selectPath(String path)
  {
    return select(new StringTokenizer(path, "/"));
  }
  
  public XmlElement select(StringTokenizer tok)
  {
    return selectStep(tok, false);
  }

  public XmlElement selectStep(StringTokenizer tok, boolean addMissing)
  {
    XmlElement curr = null;
    // Consumes one token. At least one must remain, because nextToken throws
    // NoSuchElementException otherwise, so selectPath("") throws.
    String token = tok.nextToken();

    if (token.equals("."))
    {
      curr = this;
    }
    else if (token.equals(".."))
    {
      curr = parent;
    }
    else
    {
      int start = 0;
      int count = 0;
      String namespace = "";
      String selector = "";
      String atName = "";
      String atVal = "";

      // The bracket part is split off, so "item[2]" gives token "item" and selector "2". A closing
      // bracket is required for the substring.
      if ((start = token.indexOf("[")) > -1)
      {
        selector = token.substring(start + 1, token.indexOf("]", start)).trim();
        token = token.substring(0, start).trim();
      }

      // A prefix is resolved and the token rewritten as namespace value, "/" and local name:
      // "x:item" with x bound to "urn:a" becomes "urn:a/item".
      if ((start = token.indexOf(":")) != -1)
      {
        namespace = token.substring(0, start).trim();

        namespace = resolveNamespace(namespace);

        if (namespace.length() == 0)
        {
          return null; // can't resolve namespace
        }

        if (!namespace.endsWith("/"))
        {
          namespace += "/";
        }

        token = namespace + token.substring(start + 1).trim();
      }

      // When adding, the step stays on this element, so a named token must match this element
      // itself.
      if (addMissing && token.length() > 0 && !matchesName(token))
      {
        return null; // can't add unqualified
      }

      if (selector.length() > 0)
      {
        // With no children and no adding, the selector is skipped and curr stays null.
        if (firstChild != null || addMissing)
        {
          if (isDigits(selector))
          {
            count = parseDigits(selector);

            if (firstChild == null && addMissing)
            {
              if (count != 1)
              {
                return null; // can't add non-1st element
              }
              curr = this;
            }
            else
            {
              // The range is checked against all children, not only those with the matching name.
              if (count < 1 || count > childCount)
              {
                return null; // out of range
              }
              else if (!addMissing)
              {
                // An empty name, as in "[3]", takes the third child of any name.
                if (token.length() == 0)
                {
                  curr = (XmlElement)getChildren().get(count - 1);
                }
                else
                {
                  // Counts down over children with the matching name, so "item[2]" stops at the
                  // second item even if other elements lie between. If fewer match, curr runs off
                  // the end and becomes null.
                  curr = firstChild;

                  while (curr != null)
                  {
                    if (curr.matchesName(token))
                    {
                      count--;
                    }
                    if (count == 0)
                    {
                      break;
                    }

                    curr = curr.next;
                  }
                }
              }
              else if (count != 1)
              {
                return null; // can't add existing element
              }
              else
              {
                curr = this;
              }
            }
          }
          else
          {
            if (selector.startsWith("@"))
            {
              // For "@name=value" the quotes around the value are stripped. Without "=", atVal
              // stays "", so only an attribute with an empty value matches.
              if ((start = selector.indexOf("=", 1)) > 1)
              {
                atName = selector.substring(1, start).trim();
                start++;
                count = selector.length() - 1;

                // Trace for "@id='5'": "=" is at 3, so start becomes 4. The opening quote moves
                // start to 5, the closing quote moves count from 6 to 5, and substring(5, 6) gives
                // "5".
                char quoteChar = selector.charAt(count);

                if (quoteChar == '\"' || quoteChar == '\'')
                {
                  while (start < count && selector.charAt(start) == quoteChar)
                  {
                    start++;
                  }
                }

                quoteChar = selector.charAt(count);

                if (quoteChar == '\"' || quoteChar == '\'')
                {
                  while (count >= start && selector.charAt(count) == quoteChar)
                  {
                    count--;
                  }
                }

                atVal = selector.substring(start, count + 1).trim();
              }
              else
              {
                atName = selector.substring(1).trim();
              }

              if (!addMissing)
              {
                // Takes the first child with the matching name that carries the attribute; if
                // there is none, curr ends null.
                curr = firstChild;

                while (curr != null)
                {
                  if (curr.matchesName(token) && curr.hasAttribute(atName, atVal))
                  {
                    break;
                  }
                  curr = curr.next;
                }
              }
              else if (!hasAttribute(atName, atVal))
              {
                return null; // can't add if it doesn't have the required attribute
              }
            }
            else if (selector.startsWith("last()"))
            {
              // "last()" picks the last matching child, and "last()-N" the one N matches before
              // it. E.g. with "last()-1", count starts at 1: the last match drops it to 0, and the
              // match before that breaks the loop, giving the second-to-last.
              if ((start = selector.indexOf("-")) > -1)
              {
                String valStr = selector.substring(start + 1).trim();

                // isDigits accepts "", which parses to 0, so "last()-" acts like "last()".
                if (!isDigits(valStr))
                {
                  return null;
                }
                count = parseDigits(valStr);
              }
              else
              {
                count = 0;
              }

              curr = lastChild;
              while (curr != null)
              {
                if (curr.matchesName(token))
                {
                  if (count == 0)
                  {
                    break;
                  }
                  count--;
                }
                curr = curr.prev;
              }
            }
            else
            {
              return null; // syntax error
            }
          }
        }
      }
      else if (!addMissing)
      {
        // With no selector, takes the first child whose name matches.
        curr = firstChild;

        while (curr != null)
        {
          if (curr.matchesName(token))
          {
            break;
          }
          curr = curr.next;
        }
      }
    }

    // When adding, the step always resolves to this element, whatever the branches above found,
    // and any further tokens are searched without adding.
    if (addMissing)
    {
      curr = this;
    }

    boolean hasNext = tok.hasMoreTokens();
    
    // Remaining tokens continue from the chosen element; a null step ends the walk with null.
    if (hasNext && curr != null)
    {
      return curr.selectStep(tok, false);
    }
    else
    {
      return curr;
    }
  }

  public boolean matchesName(String name)
  {
    // An empty name, as in "[2]" or "@id", or "*" matches any element.
    if (name.length() == 0 || name.equals("*"))
    {
      return true;
    }

    return props.matchesName(name);
  }

  private static boolean isDigits(String s)
  {
    for (int i = 0; i < s.length(); i++)
    {
      if (!Character.isDigit(s.charAt(i)))
      {
        return false;
      }
    }
    return true;
  }

  private static int parseDigits(String s)
  {
    // Uses int arithmetic with no bound, so very long digit strings wrap around.
    int val = 0;
    for (int i = 0; i < s.length(); i++)
    {
      val = 10 * val + (s.charAt(i) - '0');
    }
    return val;
  }

  /**
   * A "prefix:name" form also requires the attribute's prefix to match. Name and value are
   * compared exactly, and a null val never matches.
   */
  public boolean hasAttribute(String name, String val)
  {
    String prefix = "";
    int start = name.indexOf(":");

    if (start >= 0)
    {
      prefix = name.substring(0, start);
      name = name.substring(start + 1);
    }

    for (int i = 0; i < attributes.size(); i++)
    {
      AtomAttribute att = (AtomAttribute)attributes.elementAt(i);

      if (prefix.length() <= 0 || att.getPrefix().equals(prefix))
      {
        if (att.getName().equals(name) && att.getValue().equals(val))
        {
          return true;
        }
      }
    }

    return false;
  }

  public void appendChild(XmlElement node)
  {
    node.parent = this;
    insertAfter(lastChild, node);
  }

  /**
   * Counts the child first. With a null curr or an empty list, append puts the node at the front;
   * otherwise the node is linked after curr, and lastChild moves when curr was last. Callers set
   * node.parent before calling.
   */
  private void insertAfter(XmlElement curr, XmlElement node)
  {
    childCount++;

    if (firstChild == null || lastChild == null || curr == null)
    {
      append(node);
    }
    else
    {
      XmlElement nextnext = curr.next;

      curr.next = node;
      node.prev = curr;
      node.next = nextnext;

      if (nextnext == null)
      {
        lastChild = node;
      }
      else
      {
        nextnext.prev = node;
      }

      childCache = null;
    }
  }

  /**
   * Puts the node at the front of the list; in an empty list it becomes both first and last.
   */
  private void append(XmlElement node)
  {
    if (firstChild == null)
    {
      lastChild = node;
      firstChild = node;

      node.next = null;
      node.prev = null;
    }
    else
    {
      node.next = firstChild;
      firstChild.prev = node;

      firstChild = node;
    }

    childCache = null;
  }

  public void removePath(String path)
  {
    XmlElement node = selectPath(path);

    if (node != null)
    {
      removeChild(node);
    }
  }
  
  /**
   * Nodes with another parent are ignored. The node is unlinked from its neighbours and firstChild
   * and lastChild are adjusted; its own prev, next and parent fields stay as they were.
   */
  public void removeChild(XmlElement node)
  {
    if (node.parent != this)
    {
      return;
    }
    childCount--;

    XmlElement prev = node.prev;
    XmlElement next = node.next;

    if (prev == null)
    {
      firstChild = next;
    }
    else
    {
      prev.next = next;
    }
    if (next == null)
    {
      lastChild = prev;
    }
    else
    {
      next.prev = prev;
    }

    childCache = null;
  }

  public void removeAt(int index)
  {
    XmlElement remNode = childAt(index);

    if (remNode != null)
    {
      removeChild(remNode);
    }

    childCache = null;
  }

  public XmlElement findChild(String name)
  {
    XmlElement child = firstChild;

    while (child != null)
    {
      if (child.matchesName(name))
      {
        return child;
      }
      child = child.next;
    }
    return null;
  }

  /**
   * Zero-based walk: a negative index yields firstChild, and an index at or past the end yields
   * null.
   */
  public XmlElement childAt(int index)
  {
    XmlElement child = firstChild;

    while (index-- > 0 && child != null)
    {
      child = child.next;
    }
    return child;
  }

  /**
   * Inserts after the child at the zero-based index. If that index is past the end, childAt gives
   * null and the node goes to the front.
   */
  public void insertAfterIndex(XmlElement node, int index)
  {
    node.parent = this;
    insertAfter(childAt(index), node);
  }

  /**
   * Index 0 or less goes to the front, and larger indexes are capped at childCount. With three
   * children, insertAt(n, 2) inserts after child 1, and insertAt(n, 9) after child 2, the last.
   */
  public void insertAt(XmlElement node, int index)
  {
    if (index > 0)
    {
      insertAfterIndex(node, Math.min(index, childCount) - 1);
    }
    else
    {
      node.parent = this;
      insertAfter(null, node);
    }
  }

  public void removeAllChildren()
  {
    XmlElement child = firstChild;
    // Clears each child's parent before the links are dropped, so a later removeChild on an old
    // child returns without changing anything.
    while (child != null) {
        child.parent = null;
        child = child.next;
    }
    
    firstChild = null;
    lastChild = null;
    childCache = null;
    childCount = 0;
  }

  public String getText()
  {
    return text == null ? "" : text.toString();
  }

  /**
   * The element's own text followed by that of its descendants, depth first; where the text
   * stood between the child elements is not kept.
   */
  public String getInnerText()
  {
    StringBuilder sb = new StringBuilder(getText());
    for (XmlElement c = firstChild; c != null; c = c.next)
    {
      sb.append(c.getInnerText());
    }
    return sb.toString();
  }

  /**
   * Null or empty input sets text to null, so getText returns "". Otherwise the existing builder
   * is reused.
   */
  public void setText(String s)
  {
    if (s == null || s.length() == 0)
    {
      text = null;
    }
    else
    {
      if (text == null)
      {
        text = new StringBuilder();
      }
      else
      {
        text.setLength(0);
      }
      text.append(s);
    }
  }

  public void appendText(String s)
  {
    if (text == null)
    {
      text = new StringBuilder();
    }
    // A null s appends the four characters "null", as StringBuilder does.
    text.append(s);
  }
  
  @Override
  public Object clone() throws CloneNotSupportedException
  {
    // The copy's fields come from super.clone. This element and the copy are both marked as not
    // owning props, so whichever one first changes its name through ensureProps takes its own
    // copy.
    XmlElement copy = (XmlElement)super.clone();
    copy.ownsProps = false;
    ownsProps = false;
    return copy;
  }

}
