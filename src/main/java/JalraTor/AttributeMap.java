package JalraTor;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Vector;

/**
 * Maps each attribute name to an integer slot in a shared values vector; a slot holds a String, a
 * Vector of values for a multi-valued attribute, or null.
 */
public class AttributeMap {
  public static AttributeMap copy(AttributeMap attributes) {
    // Shares the name map, values and prefixes with the source, so a change made through either
    // map shows in the other.
    return new AttributeMap(attributes.getCaseSensitive(), attributes.attributes, attributes.values, attributes.getPrefixes());
  }

  public static AttributeMap deepCopy(AttributeMap attributes) throws ConnectorException {
    if (attributes == null) {
      return null;
    }
    // Names and the values vector are new containers, but the value objects are reused, so a
    // Vector held in a slot stays shared with the source.
    AttributeMap ret = new AttributeMap(attributes.getCaseSensitive());

    //Copy names.
    HashMap names = ret.getAttributes();
    Enumeration enumNames = StringUtils3.keys(attributes.attributes);
    while (enumNames.hasMoreElements()) {
      String name = (String)enumNames.nextElement();
      names.put(name, (Integer)attributes.attributes.get(name));
    }

    //Copy values.
    Vector values = ret.getValues();
    // Sizing first lets setElementAt fill every slot; without it setElementAt would throw on the
    // empty vector.
    values.setSize(attributes.values.size());
    for (int u = 0; u < attributes.values.size(); u++) {
      values.setElementAt(attributes.values.elementAt(u), u);
    }

    //Copy prefixes.
    if (attributes.prefixes != null) {
      ret.getPrefixes().addAll(attributes.prefixes);
    }

    return ret;
  }

  /**
   * Copies every attribute of the source onto this map; a null or empty source leaves this map
   * unchanged.
   */
  public void mergeFrom(AttributeMap attributes) throws ConnectorException {
    if (attributes == null) {
      return;
    }

    if (attributes.attributes != null && attributes.attributes.size() > 0) {
      // An empty destination takes the source's name-to-slot numbering as is, so the values and
      // prefixes are replaced in the same order to keep the slots aligned.
      if (this.attributes == null || this.attributes.size() <= 0) {
        //The destination attribute map has no attributes of its own;
        //simply bind all of the attributes that are currently set.
        if (this.attributes == null) {
          this.attributes = new HashMap();
        }
        else {
          this.attributes.clear();
        }

        {
          for (Enumeration names = StringUtils3.keys(attributes.attributes); names.hasMoreElements(); ) {
            Object key = names.nextElement();
            Object value = attributes.attributes.get(key);
            this.attributes.put(key, value);
          }
        }

        //Also copy the values.
        if (attributes.values != null) {
          if (this.values == null) {
            this.values = new Vector();
          }
          else {
            this.values.clear();
          }
          for (Object o : attributes.values) {
            this.values.add(o);
          }
        }

        //Also copy prefixes.
        if (attributes.prefixes != null) {
          if (this.prefixes == null) {
            this.prefixes = new Vector();
          }
          else {
            this.prefixes.clear();
          }
          for (Object o : attributes.prefixes) {
            this.prefixes.add(o);
          }
        }
      }
      else {
        //Both maps have attributes; set every attribute of the source on this map.

        int count = attributes.attributes.size();
        // Slot numbers can reach past the name count when the values vector is longer, so the
        // array is sized to the larger of the two.
        if (attributes.values != null && attributes.values.size() > count) {
          count = attributes.values.size();
        }

        Vector clearAttributes = null;
        String[] nameArray = new String[count];
        {
          for (Enumeration names = StringUtils3.keys(attributes.attributes); names.hasMoreElements(); ) {
            String attName = (String)names.nextElement();
            if (attName == null) {
              continue;
            }
            int attNum = (Integer) attributes.attributes.get(attName);
            // A name whose slot is at or past count has no source value in range; it is set to
            // null on this map after the in-range names.
            if (attNum < count) {
              nameArray[attNum] = attName;
            }
            else {
              if (clearAttributes == null) {
                clearAttributes = new Vector();
              }
              clearAttributes.add(attName);
            }
          }
        }

        int valCount = 0;
        if (attributes.values != null) {
          valCount = attributes.values.size();
        }

        // Walking by slot number writes the values in source slot order; slots with no name are
        // skipped.
        for (int i = 0; i < count; i++) {
          if (nameArray[i] == null) {
            continue;
          }

          // A name whose slot lies past the end of the source values is set to null.
          Object value = null;
          if (i < valCount) {
            value = attributes.values.elementAt(i);
          }

          setObject(nameArray[i], value);
        }

        if (clearAttributes != null) {
          for (int i = 0; i < clearAttributes.size(); i++) {
            String attName = (String)clearAttributes.get(i);
            setObject(attName, null);
          }
        }
      }
    }
  }

  public AttributeMap() {
    caseSensitive = false;
    prefixes = new Vector();
    attributes = new HashMap();
    values = new Vector();
  }

  public AttributeMap(boolean caseSensitive) {
    this.caseSensitive = caseSensitive;
    this.prefixes = new Vector();
    this.attributes = new HashMap();
    this.values = new Vector();
  }

  public AttributeMap(boolean caseSensitive, HashMap attributes, Vector values, Vector prefixes) {
    this.caseSensitive = caseSensitive;
    this.prefixes = prefixes;
    this.attributes = attributes;
    this.values = values;
  }



  public boolean getCaseSensitive() {
    return caseSensitive;
  }

  public void setCaseSensitive(boolean caseSensitive) throws ConnectorException {
    // Switching to case-insensitive once names exist could leave mixed-case keys that lowercase
    // lookups would never find, so only an empty map may switch.
    if (!caseSensitive && this.attributes.size() > 0) {
      throw new ConnectorException("RSBItem", "An item that already has attributes cannot be changed from case-sensitive to case-insensitive.");
    }
    this.caseSensitive = caseSensitive;
  }

  public HashMap getAttributes() {
    return this.attributes;
  }

  public void setAttributes(HashMap attributes) {
    this.attributes = attributes;
  }

  /**
   * Exact key lookup only; no lowercasing or prefix search, unlike indexOf.
   */
  public int indexOfName(String name) {
    if (this.attributes.containsKey(name)) {
      return ((Integer)attributes.get(name)).intValue();
    }
    return -1;
  }

  public Vector getValues() {
    return this.values;
  }

  public void bindAttribute(String value, int index) throws ConnectorException {
    // Slots are limited to 0 through MAX_INDEX, so the values vector never grows past 4097
    // entries.
    if (index < 0 || index > MAX_INDEX) {
      throw new ConnectorException("rsb:item", "Invalid index " + index);
    }

    setValueAt(value, index);
  }

  /**
   * Adds value as entry attrs of a multi-valued slot, padding with nulls; e.g. a slot holding "a"
   * with attrs 3 becomes ["a", null, null, value].
   */
  public void addIndexedValue(String value, int index, int attrs) throws ConnectorException {
    if (index < 0 || index > MAX_INDEX) {
      throw new ConnectorException("rsb:item", "Invalid index " + index);
    }

    // Vector.get throws when index is past the end of the values, so the slot must already exist.
    Object oldValue = this.values.get(index);

    if (oldValue instanceof String) {
      // With attrs 0 the single value is replaced rather than turned into a list.
      if (attrs == 0) {
        setValueAt(value, index);
      }
      else {
        Vector allValues = new Vector();
        allValues.add((String)oldValue);
        //Fill in the empty slots, if any.
        while (allValues.size() < attrs) {
          allValues.add(null);
        }
        allValues.add(value);
        setValueAt(allValues, index);
      }
      return;
    }
    else if (!(oldValue instanceof Vector)) {
      throw new ConnectorException("rsb:item", "Unknown data type at index: " + index);
    }

    Vector allValues = (Vector)oldValue;
    //Fill in the empty slots, if any.
    while (allValues.size() < attrs) {
      allValues.add(null);
    }

    //Put in the new value.
    allValues.add(value);
    setValueAt(allValues, index);
  }

  /**
   * Grows the values vector with null slots as needed; an index outside 0 to MAX_INDEX is silently
   * ignored.
   */
  public void setValueAt(Object obj, int index) {
    if (index >= 0 && index <= MAX_INDEX) {
      if (this.values.size() < index + 1) {
        this.values.setSize(index + 1);
      }
      this.values.setElementAt(obj, index);
    }
  }




  public Object getByName(String attrName) {
    Object obj = null;
    return getValueAt(indexOf(attrName));
  }

  public Object getValueAt(int index) {
    // An unknown name gives index -1 and any slot past the end gives null, never an exception.
    if (index < 0 || index + 1 > this.values.size()) {
      return null;
    }

    return this.values.get(index);
  }

  public String getStringAt(int index, int attrIndex) {
    String result = null;

    if (index < 0 || index + 1 > this.values.size()) {
      return null;
    }

    Object obj = this.values.get(index);

    // A plain String only answers attribute index 0; any other index on it gives null.
    if (obj instanceof String && attrIndex == 0) {
      result = (String)obj;
    }
    else {
      if (obj instanceof Vector) {
        if (((Vector)obj).size() > attrIndex) {
          result = (String)((Vector)obj).get(attrIndex);
        }
      }
    }

    return result;
  }

  public Vector getAllValues(String attrName) {
    Vector result = null;
    Object obj = getByName(attrName);
    if (obj instanceof String) {
      result = new Vector();
      result.add(obj);
    }
    else if (obj instanceof Vector) {
      result = (Vector)obj;
    }
    return result;
  }

  /**
   * A negative attrIndex means no index was given; that is an error only when the attribute holds
   * more than one value.
   */
  public Object getIndexedValue(String attrName, int attrIndex) throws ConnectorException {
    Object obj = getByName(attrName);

    if (obj instanceof Vector) {
      Vector values = (Vector)obj;

      if (values.size() > 1) {
        if (attrIndex < 0) {
          throw new ConnectorException("rsb:item", "More than one value is available for the attribute '" + attrName + "'. Please be explicit by using a name of the form attrname#1.");
        }
      }

      //If one was not supplied, use the first.
      if (attrIndex < 0) {
        attrIndex = 0;
      }

      //If the indexed item is out of reach, then the value returned is null.
      if (attrIndex >= values.size()) {
        obj = null;
      }
      else {
        obj = values.get(attrIndex);
      }

    }
    else {
      // A single value answers index 0 or a negative index; higher indexes give null.
      if (attrIndex > 0) {
        //This is the second or greater value that's being asked for.
        //There is only one value, so null should be returned.
        obj = null;
      }
    }

    return obj;
  }

  public void setValues(Vector values) {
    this.values = values;
  }

  public Vector getPrefixes() {
    return this.prefixes;
  }

  public void setPrefixes(Vector prefixes) {
    this.prefixes = prefixes;
  }




  public void collectMatches(MatchOptions args, HashMap matchingAttrs, boolean collectRelationals) {
    String attName = null;
    String attNamespace = null;
    String attPart = null;
    boolean nsMatched = false;
    boolean partMatched = false;

    Enumeration names = StringUtils3.keys(this.attributes);

    while (names.hasMoreElements()) {
      int delimitPos = 0;
      nsMatched = false;
      partMatched = false;
      attName = (String)names.nextElement();

      //Find the namespace & attribute portions of the attribute name.
      attNamespace = "";
      attPart = "";

      delimitPos = attName.indexOf(':');
      if (delimitPos != -1) {
        int pos = attName.indexOf('@');
        if (pos >= 0 && delimitPos > pos) {
          delimitPos = -1;
        }
      }

      if (delimitPos != -1) {
        attNamespace = attName.substring(0, delimitPos);
        attPart = attName.substring(delimitPos + 1);
      }
      else {
        attPart = attName;
      }

      //Search the namespace part of the name.
      if (args.prefix != null) {
        if (WildcardMatcher.matchPattern(attNamespace, args.prefix)) {
          nsMatched = true;
        }
      }
      else {
        // Without a namespace pattern only names with no namespace match, unless feature 5 is on
        // and the name pattern is "*".
        if (attNamespace.equals("")) {
          nsMatched = true;
        }

        if (ServerFeatures.supportsFeature(5)) {
          if ("*".equals(args.name)) {
            nsMatched = true;
          }
        }
      }

      //Search the name part of the name, if applicable.
      if (args.name != null) {
        if (args.meta) {
          if (WildcardMatcher.matchPattern(attPart, args.name)) {
            partMatched = true;
          }
        }
        else {
          if (args.name.equals(attPart)) {
            partMatched = true;
          }
        }
      }

      // Matching names are recorded as keys with empty values; with excludeAttributes set nothing
      // is recorded.
      if (nsMatched && partMatched && !args.excludeAttributes) {
        matchingAttrs.put(attName, "");
      }
    }
  }

  public int indexOf(String attrName) {
    return findIndex(attrName, false);
  }

  /**
   * Tries the name as given first, then its lowercase form when the map is case-insensitive and
   * preserveCase is false.
   */
  public int findIndex(String attrName, boolean preserveCase) {
    int pos = -1;

    if (attributes.size() > 0 && attrName != null && attrName.length() > 0) {
      pos = findIndexRaw(attrName);
      if (pos == -1) {
        if (!caseSensitive && !preserveCase) {
          String attrNameLower = StringUtils3.toLower(attrName);
          if (!attrName.equals(attrNameLower)) {
            pos = findIndexRaw(attrNameLower);
          }
        }
      }
    }

    return pos;
  }

  private int findIndexRaw(String attrName) {
    Object pos = this.attributes.get(attrName);

    // A name with no colon is also tried under each prefix in order as "prefix:name"; the first
    // hit wins.
    if (pos == null && attrName.indexOf(':') == -1) {
      if (this.prefixes != null) {
        for (int i = 0; i < this.prefixes.size(); i++) {
          String prefix = (String)this.prefixes.elementAt(i);
          pos = this.attributes.get(prefix + ":" + attrName);
          if (pos != null) {
            break;
          }
        }
      }
    }

    if (pos == null) {
      return -1;
    }

    return ((Integer)pos).intValue();
  }

  public boolean setAttributeFlagged(String attrName, String value, int attrIndex, boolean isForcedIndex) throws ConnectorException {
    setIndexed(attrName, value, attrIndex);
    return true;
  }

  /**
   * Slots whose first added value was null; a later add to such a slot keeps that null as the
   * first list entry instead of overwriting it.
   */
  Vector<Integer> pendingIndices = null;
  boolean hasPendingIndices = false;

  public void addAttribute(String attrName, String value) throws ConnectorException {
    if (this.pendingIndices == null) {
      this.pendingIndices = new Vector();
    }

    if (!caseSensitive) {
      attrName = StringUtils3.toLower(attrName);
    }

    // The name is already lowercased when case-insensitive, so the lowercase retry in findIndex is
    // skipped.
    int index = findIndex(attrName, !caseSensitive);

    if (index == -1) {
      //The name has not been used; add it.
      int attIndex = this.attributes.size();
      this.attributes.put(attrName, attIndex);

      //Set the value.
      setValueAt(value, attIndex);

      if (value == null) {
        this.pendingIndices.add(attIndex);
        hasPendingIndices = true;
      }
      return;
    }

    //The attribute has been named, but does it have a value?
    Object currentValue = null;

    //If the index is larger than the values, then there's no value here.
    if (this.values.size() > index) {
      currentValue = this.values.get(index);
    }

    if (currentValue == null) {
      // Scanning the pending list is skipped while the flag says it is empty.
      int pendIndex = -1;
      if (hasPendingIndices) {
        pendIndex = this.pendingIndices.indexOf(index);
      }
      if (pendIndex >= 0) {
        //The name was added earlier with a null value; keep that null as the first value.
        Vector valueVector = new Vector();

        valueVector.add(null);
        valueVector.add(value);

        setValueAt(valueVector, index);

        // Remove by list position: pendIndex is an int, so this calls remove(int), not
        // remove(Object).
        this.pendingIndices.remove(pendIndex);
        if (this.pendingIndices.size() == 0) {
          hasPendingIndices = false;
        }
      }
      else {
        //No pending null value; set the value.
        setValueAt(value, index);

        if (value == null) {
          this.pendingIndices.add(index);
          hasPendingIndices = true;
        }
      }
    }
    else if (currentValue instanceof String) {
      //There's a value, but it's the only value. Change it to something
      //that suggests there may be more values to come.
      Vector allValues = new Vector();

      allValues.add(currentValue);
      allValues.add(value);
      setValueAt(allValues, index);
      return;
    }
    else {
      // A Vector already stored in the slot is appended to in place, so no setValueAt is needed.
      if (currentValue instanceof Vector) {
        Vector allValues = (Vector)currentValue;

        //One more value has been added to the list.
        allValues.add(value);
        return;
      }
    }
  }

  public void setIndexed(String name, String value, int index) {
    // Index -1 replaces the whole value; index 0 on an unknown name stores a plain String.
    if (index == -1) {
      setObject(name, value);
    }
    else {
      //Set or update an indexed value.
      //If a simple value is already present, it is placed in an Vector and set.
      //If index is 0 or the attribute does not exist, and the index is zero, a simple value is set.

      //Locate the item.
      int pos = -1;
      Object currentObj = null;
      pos = indexOf(name);

      if (pos == -1 && index == 0) {
        //Add a new string.
        setObject(name, value);
      }
      else if (pos != -1) {
        //Examine the old item, if it exists.
        if (this.values.size() > pos) {
          currentObj = this.values.get(pos);
        }
      }

      if (currentObj instanceof Vector || index > 0) {
        //We have at least one previous value, or will have one.
        //Ensure that there is a vector.
        Vector allValues = null;
        // A single existing value becomes entry 0, padded with nulls up to index; e.g. "a" with
        // index 2 gives ["a", null, value].
        if (!(currentObj instanceof Vector)) {
          //This is the second value.
          allValues = new Vector();
          allValues.add(currentObj);

          //Fill the rest of the items in the vector with nothings.
          while (allValues.size() < index) {
            allValues.add(null);
          }

          allValues.add(value);
          setObject(name, allValues);
        }
        else {
          allValues = (Vector)currentObj;

          //Fill the rest of the items in the vector with nothings.
          while (allValues.size() <= index) {
            allValues.add(null);
          }

          allValues.set(index, value);
        }
      }
      else {
        //Store as a string.
        setObject(name, value);
      }
    }
  }

  public void setObject(String name, Object value) {
    if (!this.caseSensitive) {
      name = StringUtils3.toLower(name);
    }

    // An unknown name takes the next free slot number, the current name count.
    int index = indexOf(name);
    if (index == -1) {
      //This name has not been used; add it.
      index = this.attributes.size();
      this.attributes.put(name, index);
    }
    setValueAt(value, index);
  }

  public void clearValues(Vector columnNames) throws ConnectorException {
    // A null list drops every value but keeps the name-to-slot map; otherwise only the listed
    // names' slots are set to null.
    if (columnNames == null) {
      this.values = new Vector();
    }
    else {
      String name = null;
      int index = -1;

      for (int i = 0; i < columnNames.size(); i++) {
        name = (String)columnNames.elementAt(i);
        if (!this.caseSensitive) {
          name = StringUtils3.toLower(name);
        }

        index = findIndex(name, !caseSensitive);
        if (index != -1) {
          if (this.values.size() > index) {
            this.values.setElementAt(null, index);
          }
        }
      }
    }
  }

  @Override
  public String toString() {
    StringBuffer valuesString = new StringBuffer();

    for (int i = 0; i < this.values.size(); i++) {
      Object val = this.values.elementAt(i);
      valuesString.append("[").append(i).append("]").append("=");
      valuesString.append(val);
      valuesString.append("\r\n");
    }
    return valuesString.toString();
  }









private static final int MAX_INDEX = 4096;
private boolean caseSensitive;
private HashMap attributes;
private Vector values;
private Vector prefixes;
}
