/*
 * A named, typed parameter that holds parallel lists of keys and values plus a cursor index.
 * getCurrentKey and getCurrentValue read the pair at that index. addEntry appends to both lists
 * together, so a given position always pairs a key with its value. clone copies both lists, so
 * entries added to a clone do not reach the original.
 */
package JalraTor;

import java.util.Vector;

public class TypedParameter extends ElementBase
{
   private Vector keys = new Vector();
   private Vector values = new Vector();
   private String alias;
   private int index;
   private String name;
   private String namespace;
   private String dataType;
   private String description;

   public TypedParameter()
   {
   }

   public TypedParameter(String name, String namespace, String dataType, String alias, String description)
   {
      this.name = name;
      this.namespace = namespace;
      this.dataType = dataType;
      this.alias = alias;
      this.index = 0;
      // Only this constructor applies the XML Schema string default; the no-argument constructor
      // leaves the data type null.
      if (StringUtils3.isNullOrEmpty(this.dataType))
        this.dataType = "http://www.w3.org/2001/XMLSchema#string";
      this.description = description;
   }

   public String getAlias() {
      return this.alias;
   }

   public String getDescription() {
      return this.description;
   }

   public int getCount()
   {
      return this.keys.size();
   }

   public int getIndex()
   {
      return this.index;
   }

   public void setIndex(int value) {
      this.index = value;
   }

   public String getCurrentKey() {
      // The index is not checked here; a value outside 0 to getCount minus 1 makes elementAt throw
      // ArrayIndexOutOfBoundsException.
      return (String)this.keys.elementAt(this.index);
   }

   public String getCurrentValue() {
      return (String)this.values.elementAt(this.index);
   }

   public String getName() {
      return this.name;
   }

   public String getNamespace()
   {
      return this.namespace;
   }

   public String getDataType()
   {
      return this.dataType;
   }

   @Override
   public Object clone() {
      TypedParameter tp = new TypedParameter();
      tp.namespace = this.namespace;
      tp.dataType = this.dataType;
      tp.name = this.name;
      tp.alias = this.alias;
      // The lists are copied but their strings are shared, which is enough because strings are
      // immutable.
      tp.values = ((Vector)this.values.clone());
      tp.keys = ((Vector)this.keys.clone());
      tp.index = this.index;
      tp.description = this.description;
      return tp;
   }

   public void addEntry(String key, String value) {
      this.keys.add(key);
      this.values.add(value);
   }

   @Override
   public String toString() {
      return this.name;
   }
}
