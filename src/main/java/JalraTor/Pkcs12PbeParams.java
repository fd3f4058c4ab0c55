/*
 * Pairs a salt and an iteration count as one element, writing them in that order and reading them
 * back the same way.
 */
package JalraTor;

/**
 * Constructed element with tag 48 whose content is the salt followed by the iterations.
 */
class Pkcs12PbeParams extends BerElement {
   ByteArrayElement salt = new ByteArrayElement();
   Asn1Integer iterations = new Asn1Integer();

   public Pkcs12PbeParams() {
      this.expectedTag = 48;
   }

   @Override
   public void encodeTo(DerWriter writer) throws ProtocolException {
      // The children go into a separate writer so wrap can put the tag and total length in front
      // of their bytes.
      DerWriter dw = new DerWriter();
      this.salt.encodeTo(dw);
      this.iterations.encodeTo(dw);
      dw.wrap(this.expectedTag);
      writer.write(dw.toByteArray());
   }

   @Override
   protected int decodeContent(byte[] vSourceBuffer, int i) {
      i = this.salt.decodeFrom(vSourceBuffer, i);
      // An unfinished salt stops decoding at its position, leaving the iterations and the
      // end-of-contents skip undone.
      if(!this.salt.finished) {
         return i;
      } else {
         i = this.iterations.decodeFrom(vSourceBuffer, i);
         return !this.iterations.finished?i:this.skipEndOfContents(vSourceBuffer, i);
      }
   }
}
