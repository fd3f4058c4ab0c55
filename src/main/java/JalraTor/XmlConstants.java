package JalraTor;

/**
 * Names with a fixed meaning in the XML that XmlNode2 writes.
 */
final class XmlConstants {
   /**
    * The name of a node that reset() has emptied; such a node is written without a tag name.
    */
   static final String UNNAMED_ELEMENT = "";

   private XmlConstants() {
   }
}
