package JalraTor;

import java.util.Vector;

public class LoopElement extends SchemaNode2 {
   /**
    * Reset to 3 and named '*'.
    */
   public LoopElement() {
      this.reset(3);
      this.setName("*");
   }

   /**
    * Tag comes from group 0 if there is one, else from the first child, else it is empty.
    */
   @Override
   public String getTagName() {
      if (this.hasGroup(0)) {
         return this.getGroup(0).getTagName();
      } else {
         return this.getChildCount() > 0 ? this.getChild(0).getTagName() : "";
      }
   }

   @Override
   public String toString() {
      return "{ " + this.getTagName() + "[" + this.getMinOccurs() + "," + this.getMaxOccurs() + "] }";
   }

   /**
    * Written as a loop element with name, minOccurs and maxOccurs attributes, then its children.
    */
   @Override
   public XmlElement getPcaView() {
      Vector attrs = new Vector();
      attrs.add(XmlFactory.createAttribute("name", this.getName()));
      attrs.add(XmlFactory.createAttribute("minOccurs", this.getMinOccurs()));
      attrs.add(XmlFactory.createAttribute("maxOccurs", this.getMaxOccurs()));
      XmlElement element = XmlFactory.createElement("loop", attrs, "");
      this.addChildrenTo(element);
      return element;
   }
}
