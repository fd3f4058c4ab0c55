/*
 * Packet with tag 3 that holds a version, a symmetric algorithm id, a string-to-key specifier and
 * an optional encrypted session key. Getters parse the body lazily through ensureParsed, and the
 * setter marks the packet modified. writeBody and readBody use the same field order.
 * encryptSessionKey derives a key from a passphrase using the s2k and, when an encrypted key is
 * stored, decrypts it with that key and inserts the result into the key buffer.
 */
package JalraTor;

public class SymmetricKeyEncryptedPacket extends AbstractPacket {
   private int version;
   private byte algorithm;
   private StringToKey s2k = new StringToKey();
   private TextBuffer encryptedKey = new TextBuffer();

   public SymmetricKeyEncryptedPacket() {
      // A new packet starts with version 4 and algorithm 3 until readBody replaces them.
      this.setTag(3);
      this.version = 4;
      this.algorithm = 3;
   }

   public int getVersion() {
      this.ensureParsed();
      return this.version;
   }

   public byte getAlgorithm() {
      // Like the other getters, this calls ensureParsed so the body is read before the field is returned.
      this.ensureParsed();
      return this.algorithm;
   }

   public void setAlgorithm(byte algorithm) {
      // Setting the same value leaves the modified flag untouched.
      if (this.algorithm != algorithm) {
         this.algorithm = algorithm;
         this.markModified();
      }
   }

   public StringToKey getS2k() {
      this.ensureParsed();
      return this.s2k;
   }

   public byte[] getEncryptedKey() {
      this.ensureParsed();
      return this.encryptedKey.getBytes();
   }

   public int getEncryptedKeyLength() {
      this.ensureParsed();
      return this.encryptedKey.length();
   }

   public void encryptSessionKey(String passphrase, BinaryBuffer key) throws ProtocolException {
      try {
         // The derived key size depends on the algorithm, so setAlgorithm must come before this
         // call.
         this.getS2k().deriveKey(key, passphrase, PgpUtil.keySize(this.algorithm));
         if (this.getEncryptedKey() != null && this.getEncryptedKeyLength() > 0) {
            // The IV is one cipher block long: the block size in bits divided by 8.
            byte[] iv = new byte[PgpUtil.blockSizeBits(this.algorithm) / 8];
            CryptoFacade cipher = PgpUtil.createCipher(this.algorithm, key.getBytes(), iv, true, 4, 1);
            byte[] sessionKey = cipher.cipherDecrypt(this.getEncryptedKey(), 0, this.getEncryptedKeyLength(), true);
            key.insertBytes(sessionKey);
         }

      } catch (Exception e) {
         // Any failure in derivation or decryption is rethrown as a ProtocolException with code
         // 130 and the original cause attached.
         throw new ProtocolException(e, 130, PgpUtil.errorMessage(130));
      }
   }

   @Override
   protected void writeBody(TextBuffer out) throws ProtocolException {
      this.writeInt(out, this.version, 1);
      // The mask writes the signed byte as a value from 0 to 255.
      this.writeInt(out, this.algorithm & 255, 1);
      this.writeS2k(out, this.s2k);
      if (this.encryptedKey.length() >= 0) {
         out.append(this.encryptedKey.getBytes(), this.encryptedKey.length());
      }

   }

   @Override
   protected void readBody() throws ProtocolException {
      this.version = this.readInt(1);
      this.algorithm = (byte)this.readInt(1);
      this.readS2k(this.s2k);
      // Clearing first keeps bytes from an earlier parse out of the key.
      this.encryptedKey.clear();
      this.readBytes(this.encryptedKey, -1);
      // The version is checked only after the whole body has been read; any value other than 4
      // fails with code 108.
      if (this.version != 4) {
         TextBuffer message = new TextBuffer();
         message.set("Do not support version ");
         message.append(this.version);
         message.append(" symmetric key encrypted session key packet.");
         throw new ProtocolException(108, message.toText());
      }
   }

   @Override
   public String toString() {
      super.toString();
      text.append("\r\n\tVersion: ");
      text.append(this.getVersion());
      text.append("\r\n\tSymmetric Algorithm: ");
      text.append(PgpUtil.getSymmetricAlgorithmName(this.getAlgorithm()));
      text.append("\r\n\tS2K: ");
      text.append(this.s2k.toString());
      text.append("\r\n\tEncrypted Session Key: ");
      PgpUtil.appendHex(this.getEncryptedKey(), this.getEncryptedKeyLength(), text);
      return text.toText();
   }
}
