/*
 * Holds a string-to-key specifier and derives key bytes from a passphrase. The byte layout is a
 * type byte and a hash byte, followed by a four-byte marker for type 101; other types add an
 * 8-byte salt for types 1 and above and a one-byte iteration code for type 3. parse reads this
 * layout and write emits it in the same order.
 */
package JalraTor;

public class StringToKey extends ElementBase {
   private int type;
   private int hashAlgorithm;
   private int iterationCode;
   private TextBuffer salt;
   private TextBuffer description;

   /**
    * Defaults to type 3, iteration code 96 (which getIterationCount expands to 65536) and a fresh
    * random 8-byte salt.
    */
   public StringToKey() {
      this.salt = new TextBuffer();
      this.description = new TextBuffer();
      this.type = 3;
      this.hashAlgorithm = 2;
      this.iterationCode = 96;
      this.salt.clear();
      CryptoUtils.fillRandom(this.salt, 8);
   }

   // Returns the number of bytes consumed from data.
   public int parse(byte[] data, int pos) throws DriverException2 {
      // pos must index into data; otherwise error 105 is thrown.
      if (data != null && data.length > pos) {
         int length = 1;
         this.type = 255 & data[pos++];
         // Masking limits type to 0 through 255, so this branch always runs and the hash byte is
         // always read.
         if (this.type >= 0) {
            ++length;
            this.hashAlgorithm = 255 & data[pos++];
         }

         if (this.type == 101) {
            // Accepts only the exact marker that write emits for type 101 and reports 6 bytes
            // consumed; other bytes, or fewer than four left, throw error 112.
            if (pos + 3 < data.length && data[pos] == 71 && data[pos + 1] == 78 && data[pos + 2] == 85 && data[pos + 3] == 1) {
               length += 4;
               return length;
            } else {
               throw new DriverException2(112, "Unknown S2K Extension.");
            }
         } else {
            if (this.type >= 1) {
               // Bytes consumed: type 0 gives 2, types 1 and 2 give 10, and type 3 gives 11.
               length += 8;
               this.salt.setBytes(StringUtils3.copyOfRange(data, pos, 8), 8);
               pos += 8;
            }

            if (this.type == 3) {
               ++length;
               this.iterationCode = 255 & data[pos];
            }

            return length;
         }
      } else {
         throw new DriverException2(105, CryptoUtils.errorMessage(105));
      }
   }

   public void write(TextBuffer out) throws DriverException2 {
      out.appendByte((byte)(this.type & 255));
      if (this.type >= 0) {
         out.appendByte((byte)(this.hashAlgorithm & 255));
      }

      if (this.type == 101) {
         out.append("GNU");
         out.appendByte((byte)1);
      } else {
         if (this.type >= 1) {
            out.append(this.salt.getBuffer(), this.salt.length());
         }

         if (this.type == 3) {
            out.appendByte((byte)(this.iterationCode & 255));
         }

      }
   }

   public void set(int t, int hash, int count, byte[] saltBytes, int saltLength) {
      this.type = t;
      this.hashAlgorithm = hash;
      this.iterationCode = count;
      this.salt.setBytes(saltBytes, saltLength);
   }

   public boolean isGnuDummy() {
      return this.type == 101;
   }

   public void deriveKey(BinaryBuffer keyBytes, String passphrase, int keySize) throws CryptoException {
      TextBuffer data = new TextBuffer();
      if (this.type >= 1) {
         data.copyFrom(this.salt);
      }

      CryptoUtils.appendPassphrase(data, passphrase);
      BinaryBuffer derivedKey = new BinaryBuffer();

      // Each round hashes i zero bytes before the data, so every round yields a different digest,
      // which is appended; e.g. a 256-bit key with a 20-byte digest takes rounds 0 and 1 and gives
      // 40 bytes.
      for(int i = 0; derivedKey.length() * 8 < keySize; ++i) {
         byte[] prefix = new byte[i];
         CryptoFacade hashTransform = CryptoUtils.createHash(this.hashAlgorithm);
         CryptoUtils.update(hashTransform, prefix, prefix.length);
         CryptoUtils.update(hashTransform, data.getBuffer(), data.length());
         if (this.type == 3) {
            // For type 3, the data is fed again until the iteration count in bytes is reached, and
            // the last piece is cut short; e.g. 20-byte data and count 65536 give a first 20-byte
            // update, 3275 more full updates and a final 16-byte update.
            int bytesLeft = this.getIterationCount() - data.length();

            while(bytesLeft > 0) {
               int len = data.length() > bytesLeft ? bytesLeft : data.length();
               CryptoUtils.update(hashTransform, data.getBuffer(), 0, len);
               bytesLeft -= data.length();
            }
         }

         CryptoUtils.finishHash(hashTransform, new byte[0], 0);
         CryptoUtils.digestInto(hashTransform, derivedKey);
      }

      keyBytes.setLength(0);
      // Keeps the first (keySize + 7) / 8 bytes, e.g. 32 of the 40 bytes for a 256-bit key.
      keyBytes.appendBytesPrefix(derivedKey.getBytes(), (keySize + 7) / 8);
   }

   private int getIterationCount() {
      // Codes of 256 or more are used as literal counts. Smaller codes decode as (16 + low nibble)
      // shifted left by (high nibble + 6), since + binds tighter than <<; e.g. 96 gives 16 << 12 =
      // 65536.
      if (this.iterationCode >= 256) {
         return this.iterationCode;
      } else {
         return 16 + (this.iterationCode & 15) << (this.iterationCode >> 4) + 6;
      }
   }

   @Override
   public String toString() {
      // Reuses the description buffer, so each call overwrites it; an unknown type returns a fixed
      // text instead.
      this.description.clear();
      this.description.setText("Type: ");
      if (this.type == 0) {
         this.description.append("Simple S2K");
      } else if (this.type == 1) {
         this.description.append("Salted S2K");
      } else if (this.type == 3) {
         this.description.append("Iterated and Salted S2K");
      } else {
         if (this.type != 101) {
            return "Unknown S2K";
         }

         this.description.append("GNU dummy S2K");
         return this.description.getText();
      }

      if (this.type >= 0) {
         this.description.append(", Hash: ");
         this.description.append(CryptoUtils.hashName(this.hashAlgorithm));
      }

      if (this.type >= 1) {
         this.description.append(", Salt: ");
         CryptoUtils.appendHex(this.salt.getBuffer(), this.salt.length(), this.description);
      }

      if (this.type == 3) {
         this.description.append(", Count: ");
         this.description.append(this.iterationCode);
         this.description.append(", real is: ");
         this.description.append(this.getIterationCount());
      }

      return this.description.getText();
   }

   public void copyFrom(StringToKey other) {
      this.type = other.type;
      this.hashAlgorithm = other.hashAlgorithm;
      this.iterationCode = other.iterationCode;
      this.salt.copyFrom(other.salt);
      this.description.copyFrom(other.description);
   }
}
