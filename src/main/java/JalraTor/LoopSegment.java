package JalraTor;

import java.util.Vector;

/**
 * A loop of an EDI schema: node type 2, its tag is the tag of its first member.
 */
public class LoopSegment extends SchemaNode2 {
   public LoopSegment() {
      this.reset(2);
   }

   @Override
   public String getTagName() {
      return this.getChildCount() > 0 ? this.getChild(0).getTagName() : "";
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
