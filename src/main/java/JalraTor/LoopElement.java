/*
 * Schema node for a repeating loop named "*". It takes its tag from its first loop child, or
 * failing that from its first child. It renders as a loop XML element that carries its name, its
 * occurrence bounds and its children.
 */
package JalraTor;

import java.util.Vector;

public class LoopElement extends SchemaNode2 {
   public LoopElement() {
      this.reset(3);
      this.setName("*");
   }

   @Override
   public String getTagName() {
      if (this.hasGroup(0)) {
         return this.getGroup(0).getTagName();
      } else {
         // With no children the tag is the empty string.
         return this.getChildCount() > 0 ? this.getChild(0).getTagName() : "";
      }
   }

   /**
    * Groups are the children that are loops, counted in child order.
    */
   public boolean hasGroup(int index) {
      return this.getGroup(index) != null;
   }

   public SchemaNode2 getGroup(int index) {
      for (int i = 0; i < this.getChildCount(); i++) {
         // index counts down only on loop children; e.g. children [plain, loopA, loopB] give loopA
         // for 0, loopB for 1 and null for 2.
         if (this.isLoopAt(i) && index-- == 0) {
            return this.getChild(i);
         }
      }
      return null;
   }

   @Override
   public String toString() {
      return "{ " + this.getTagName() + "[" + this.getMinOccurs() + "," + this.getMaxOccurs() + "] }";
   }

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
