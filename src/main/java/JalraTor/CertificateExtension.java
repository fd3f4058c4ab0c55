package JalraTor;

/**
 * Encodes as a constructed element with tag 48: a prefix, an optional payload and a byte-array
 * suffix, in that order.
 */
class CertificateExtension extends BerElement {
   Asn1Object prefixCodec;
   BerElement payloadCodec;
   ByteArrayElement suffixCodec;
   private boolean initialized;

   public CertificateExtension() {
      this.prefixCodec = new Asn1Object();
      this.payloadCodec = new BerElement();
      this.suffixCodec = new ByteArrayElement();
      this.initialized = false;
      this.expectedTag = 48;
      // The payload carries tag 1 and is written or read only when marked definite.
      this.payloadCodec.setExpectedTag(1);
   }

   @Override
   public void encodeTo(DerWriter output) throws ProtocolException {
      // Children are written to a scratch writer first so the whole body can be wrapped with the
      // outer tag and length.
      DerWriter writer = new DerWriter();
      this.prefixCodec.encodeTo(writer);
      // The payload is omitted entirely when not definite, so decoding must see the same flag to
      // stay aligned.
      if (this.payloadCodec.isDefinite()) {
         this.payloadCodec.encodeTo(writer);
      }

      this.suffixCodec.encodeTo(writer);
      writer.wrap(this.expectedTag);
      output.write(writer.toByteArray());
   }

   @Override
   protected int decodeContent(byte[] data, int offset) {
      // Decoding may resume across calls; each child keeps its own finished state.
      int index = this.prefixCodec.decodeFrom(data, offset);
      if (!this.prefixCodec.finished) {
         return index;
      } else {
         // The flag byte is read only once per instance, so a later call does not reread it at a
         // shifted offset.
         if (!this.initialized) {
            // With no byte after the prefix yet, return and wait for more data.
            if (index >= data.length) {
               return index;
            }

            this.readLeadingFlag(data, index);
         }

         if (this.payloadCodec.isDefinite()) {
            index = this.payloadCodec.decodeFrom(data, index);
         }

         index = this.suffixCodec.decodeFrom(data, index);
         if (!this.suffixCodec.finished) {
            return index;
         } else {
            // Only after the suffix completes are end-of-contents octets consumed.
            index = this.skipEndOfContents(data, index);
            return index;
         }
      }
   }

   // The byte after the prefix decides whether the payload element is decoded.
   private void readLeadingFlag(byte[] data, int offset) {
      // Only a value of exactly 1 marks the payload definite; any other byte leaves it absent.
      int flag = this.readByte(data, offset);
      if (flag == 1) {
         this.payloadCodec.setDefinite(true);
      } else {
         this.payloadCodec.setDefinite(false);
      }

      this.initialized = true;
   }
}
