package JalraTor;

/**
 * Encodes as a constructed element with tag 48: the extension id, an optional critical flag and a
 * byte-array value, in that order.
 */
class CertificateExtension extends BerElement {
   Asn1Object extnId;
   BerElement critical;
   ByteArrayElement extnValue;
   private boolean initialized;

   public CertificateExtension() {
      this.extnId = new Asn1Object();
      this.critical = new BerElement();
      this.extnValue = new ByteArrayElement();
      this.initialized = false;
      this.expectedTag = 48;
      // The critical flag carries tag 1 and is written or read only when marked definite.
      this.critical.setExpectedTag(1);
   }

   @Override
   public void encodeTo(DerWriter output) throws ProtocolException {
      // Children are written to a scratch writer first so the whole body can be wrapped with the
      // outer tag and length.
      DerWriter writer = new DerWriter();
      this.extnId.encodeTo(writer);
      // The flag is omitted entirely when not definite, so decoding must see the same flag to
      // stay aligned.
      if (this.critical.isDefinite()) {
         this.critical.encodeTo(writer);
      }

      this.extnValue.encodeTo(writer);
      writer.wrap(this.expectedTag);
      output.write(writer.toByteArray());
   }

   @Override
   protected int decodeContent(byte[] data, int offset) {
      // Decoding may resume across calls; each child keeps its own finished state.
      int index = this.extnId.decodeFrom(data, offset);
      if (!this.extnId.finished) {
         return index;
      } else {
         // The flag byte is read only once per instance, so a later call does not reread it at a
         // shifted offset.
         if (!this.initialized) {
            // With no byte after the id yet, return and wait for more data.
            if (index >= data.length) {
               return index;
            }

            this.readLeadingFlag(data, index);
         }

         if (this.critical.isDefinite()) {
            index = this.critical.decodeFrom(data, index);
         }

         index = this.extnValue.decodeFrom(data, index);
         if (!this.extnValue.finished) {
            return index;
         } else {
            // Only after the value completes are end-of-contents octets consumed.
            index = this.skipEndOfContents(data, index);
            return index;
         }
      }
   }

   // The byte after the id decides whether the critical flag is decoded.
   private void readLeadingFlag(byte[] data, int offset) {
      // Only a value of exactly 1 marks the flag definite; any other byte leaves it absent.
      int flag = this.readByte(data, offset);
      if (flag == 1) {
         this.critical.setDefinite(true);
      } else {
         this.critical.setDefinite(false);
      }

      this.initialized = true;
   }
}
