package JalraTor;

/**
 * Constructed element with tag 48 whose content is the header followed by the body.
 */
class Pkcs12PbeParams extends BerElement {
   ByteArrayElement header = new ByteArrayElement();
   Asn1Integer body = new Asn1Integer();

   public Pkcs12PbeParams() {
      this.expectedTag = 48;
   }

   @Override
   public void encodeTo(DerWriter writer) throws ProtocolException {
      // Children are encoded into a separate writer so the outer tag can be wrapped around their
      // combined length.
      DerWriter dw = new DerWriter();
      this.header.encodeTo(dw);
      this.body.encodeTo(dw);
      dw.wrap(this.expectedTag);
      writer.write(dw.toByteArray());
   }

   @Override
   protected int decodeContent(byte[] vSourceBuffer, int i) {
      i = this.header.decodeFrom(vSourceBuffer, i);
      // Stops early when a child is incomplete, so decoding can resume once more input arrives.
      if(!this.header.finished) {
         return i;
      } else {
         i = this.body.decodeFrom(vSourceBuffer, i);
         return !this.body.finished?i:this.skipEndOfContents(vSourceBuffer, i);
      }
   }
}
