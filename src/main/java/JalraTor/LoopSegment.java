package JalraTor;

import java.util.Vector;

/**
 * A loop of segments: node type 2, whose first child is the segment that opens each repetition.
 */
public class LoopSegment extends SchemaNode2 {
   public LoopSegment() {
      this.reset(2);
   }

   /**
    * The tag is the first child's tag, or empty while the loop has no children.
    */
   @Override
   public String getTagName() {
      return this.getChildCount() > 0 ? this.getChild(0).getTagName() : "";
   }

   public Segment2 getSegment(int i) {
      return this.getItemChild(i);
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
