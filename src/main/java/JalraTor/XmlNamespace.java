/*
 * Represents a namespace declaration as an attribute. It holds a URI, a prefix and a used flag,
 * and toString renders it as xmlns or xmlns:prefix with the quoted URI.
 */
package JalraTor;

class XmlNamespace extends XmlAttribute {
   private String uri;
   private String prefix;
   private boolean used;

   public XmlNamespace() {
      this("", "");
   }

   public XmlNamespace(String uri, String prefix) {
      this.uri = uri;
      this.prefix = prefix;
   }

   public String getUri() {
      return this.uri;
   }

   public String getPrefix() {
      return this.prefix;
   }

   public boolean isUsed() {
      return this.used;
   }

   public void setUri(String uri) {
      this.uri = uri;
   }

   public void setPrefix(String prefix) {
      this.prefix = prefix;
   }

   public void setUsed(boolean used) {
      this.used = used;
   }

   @Override
   public boolean equals(Object o) {
      String tagName;
      if(o instanceof String) {
         tagName = (String)o;
         int pos = tagName.indexOf(58);
         // Both branches reduce to the string equalling the URI exactly, because the prefix and
         // colon put in front are identical on each side.
         return pos > 0?(this.prefix + ":" + tagName).equals(this.prefix + ":" + this.uri):tagName.equals(this.uri);
      } else {
         return super.equals(o);
      }
   }

   @Override
   public int hashCode() {
      return super.hashCode();
   }

   @Override
   public String toString() {
      StringBuffer sb = new StringBuffer();
      sb.append("xmlns");
      // A prefix of xmlns renders the default form: prefix a with uri u gives xmlns:a="u", and
      // prefix xmlns gives xmlns="u".
      if(!this.prefix.equals("xmlns")) {
         sb.append(":" + this.prefix);
      }

      sb.append("=\"" + this.uri + "\"");
      return sb.toString();
   }

   @Override
   public Object clone() throws CloneNotSupportedException {
      return super.clone();
   }

   public boolean matchesUri(String uri) {
      return StringUtils3.sameText(this.uri, uri);
   }
}
