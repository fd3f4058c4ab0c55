/*
 * Exposes a configurable TEA-family block cipher by forwarding its properties and operations to
 * one TeaCipherEngine built in the constructor. Algorithm, mode and padding are stored as integers
 * in the engine, and the name forms are translated here with switch statements and
 * case-insensitive comparisons. ProtocolException raised by the engine is rethrown as
 * ChannelException, and since no method declares it, callers face no checked exceptions. Error and
 * progress callbacks that reach onError and onEvent are passed to an optional ProgressListener3.
 */
package JalraTor;

import java.io.InputStream;
import java.io.OutputStream;

public class BlockCipher2 implements ExtendedFunction {
   /**
    * The algorithm, mode and padding constants are the integers the engine stores; the name
    * getters and setters translate to and from them.
    */
   public static final int ALGORITHM_XXTEA = 0;
   public static final int ALGORITHM_XTEA = 1;
   public static final int ALGORITHM_TEA = 2;
   public static final int MODE_CBC = 0;
   public static final int MODE_ECB = 1;
   public static final int MODE_OFB = 2;
   public static final int MODE_CFB = 3;
   public static final int MODE_CTS = 4;
   /**
    * Mode numbers jump from 5 to 7, so no name maps to 6 and getModeName raises for that value.
    */
   public static final int MODE_8OFB = 5;
   public static final int MODE_8CFB = 7;
   public static final int PADDING_PKCS7 = 0;
   public static final int PADDING_ZEROS = 1;
   public static final int PADDING_NONE = 2;
   public static final int PADDING_ANSIX923 = 3;
   public static final int PADDING_ISO10126 = 4;
   /**
    * Holds every cipher setting; this wrapper keeps only the listener itself.
    */
   private TeaCipherEngine engine;
   private ProgressListener3 listener;

   public BlockCipher2() {
      this((ProgressListener3)null);
   }

   public BlockCipher2(ProgressListener3 listener) {
      this(listener, (Object)null);
   }

   /**
    * When owner is null, this wrapper is passed as the engine's second argument as well as its
    * first.
    */
   public BlockCipher2(ProgressListener3 listener, Object owner) {
      this.engine = null;
      this.listener = null;
      this.listener = listener;

      try {
         // The engine receives this wrapper as its first argument, so it holds a reference back to
         // it.
         this.engine = new TeaCipherEngine(this, owner == null ? this : owner);
         // The defaults below are applied while the engine's initializing flag is raised: XXTEA,
         // CBC, PKCS7 padding, empty password, key, IV and salt, disabled, flag off.
         this.engine.initializing = true;
         this.engine.setActive(false);
         this.engine.setAlgorithm(0);
         this.engine.setMode(0);
         this.engine.setPassword("");
         this.engine.setKey(new byte[0]);
         this.engine.setIv(new byte[0]);
         this.engine.setSalt(new byte[0]);
         this.engine.setSaltHex("");
         this.engine.setIvHex("");
         this.engine.setEnabled(false);
         this.engine.setPadding(0);
         this.engine.setFlag(false);
      } catch (ProtocolException ex) {
      }

      // Runs after the try block, so the initializing flag is lowered even when one of the default
      // setters threw and its exception was swallowed.
      this.engine.initializing = false;
   }

   /**
    * The listener can be replaced or cleared with null at any time; each callback checks it for
    * null when it fires.
    */
   public void setListener(ProgressListener3 listener) {
      this.listener = listener;
   }

   public int getAlgorithm() {
      // The algorithm number is stored in the engine's algorithm property.
      return this.engine.getAlgorithm();
   }

   /**
    * Unknown stored numbers reach the throw and come back as a ChannelException; for example a
    * stored 1 yields "XTEA".
    */
   public String getAlgorithmName() {
      try {
         int algorithm = this.getAlgorithm();
         switch (algorithm) {
            case ALGORITHM_XXTEA:
               return "XXTEA";
            case ALGORITHM_XTEA:
               return "XTEA";
            case ALGORITHM_TEA:
               return "TEA";
         }

         throw new ProtocolException("The Enum value '" + algorithm + "' is invalid.");
      } catch (ProtocolException ex) {
         throw new ChannelException(ex);
      }
   }

   public void setAlgorithm(int value) {
      try {
         this.engine.setAlgorithm(value);
      } catch (ProtocolException ex) {
         throw new ChannelException(ex);
      }
   }

   /**
    * Matching ignores case, so "xtea" selects 1; null or an unknown name raises ProtocolException,
    * which the catch wraps in ChannelException.
    */
   public void setAlgorithmName(String value) {
      try {
         if (value == null) {
            throw new ProtocolException("The Enum string value can't be null.");
         }

         if (!value.equalsIgnoreCase("XXTEA")) {
            if (value.equalsIgnoreCase("XTEA")) {
               // setAlgorithm already wraps engine failures, so the catch below only sees the
               // exceptions thrown in this method.
               this.setAlgorithm(1);
            } else {
               if (!value.equalsIgnoreCase("TEA")) {
                  throw new ProtocolException("The Enum string value '" + value + "' is invalid.");
               }

               this.setAlgorithm(2);
            }
         } else {
            this.setAlgorithm(0);
         }
      } catch (ProtocolException ex) {
         throw new ChannelException(ex);
      }
   }

   public int getMode() {
      return this.engine.getMode();
   }

   /**
    * Mirrors getAlgorithmName: known modes map to their names, anything else is rethrown as
    * ChannelException.
    */
   public String getModeName() {
      try {
         int mode = this.getMode();
         switch (mode) {
            case MODE_CBC:
               return "CBC";
            case MODE_ECB:
               return "ECB";
            case MODE_OFB:
               return "OFB";
            case MODE_CFB:
               return "CFB";
            case MODE_CTS:
               return "CTS";
            case MODE_8OFB:
               return "8OFB";
            case MODE_8CFB:
               return "8CFB";
         }

         throw new ProtocolException("The Enum value '" + mode + "' is invalid.");
      } catch (ProtocolException ex) {
         throw new ChannelException(ex);
      }
   }

   public void setMode(int value) {
      try {
         this.engine.setMode(value);
      } catch (ProtocolException ex) {
         throw new ChannelException(ex);
      }
   }

   /**
    * Case-insensitive, so "8cfb" selects 7; the same null and unknown-name rules as
    * setAlgorithmName apply.
    */
   public void setModeName(String value) {
      try {
         if (value == null) {
            throw new ProtocolException("The Enum string value can't be null.");
         }

         if (value.equalsIgnoreCase("CBC")) {
            this.setMode(0);
         } else if (value.equalsIgnoreCase("ECB")) {
            this.setMode(1);
         } else if (value.equalsIgnoreCase("OFB")) {
            this.setMode(2);
         } else if (value.equalsIgnoreCase("CFB")) {
            this.setMode(3);
         } else if (value.equalsIgnoreCase("CTS")) {
            this.setMode(4);
         } else if (value.equalsIgnoreCase("8OFB")) {
            this.setMode(5);
         } else {
            if (!value.equalsIgnoreCase("8CFB")) {
               throw new ProtocolException("The Enum string value '" + value + "' is invalid.");
            }

            this.setMode(7);
         }
      } catch (ProtocolException ex) {
         throw new ChannelException(ex);
      }
   }

   public String getPassword() {
      return this.engine.getPassword();
   }

   public void setPassword(String value) {
      try {
         this.engine.setPassword(value);
      } catch (ProtocolException ex) {
         throw new ChannelException(ex);
      }
   }

   public byte[] getKey() {
      return this.engine.getKey();
   }

   public void setKey(byte[] value) {
      try {
         // Cloning keeps later changes to the caller's array from reaching the engine; null is
         // passed on as null.
         this.engine.setKey(value != null ? (byte[])(byte[])value.clone() : null);
      } catch (ProtocolException ex) {
         throw new ChannelException(ex);
      }
   }

   public void setKey(byte[] buffer, int offset, int count) {
      try {
         // Hands the engine the count bytes starting at offset, as returned by ByteUtil.copyRange.
         this.engine.setKey(ByteUtil.copyRange(buffer, offset, count));
      } catch (ProtocolException ex) {
         throw new ChannelException(ex);
      }
   }

   public void setKeyText(String value) {
      try {
         // The text is turned into bytes with the engine's own string encoding, so the same text
         // can give different keys under different encodings.
         this.engine.setKey(ByteUtil.toBytes(value, this.engine.getStringEncoding()));
      } catch (ProtocolException ex) {
         throw new ChannelException(ex);
      }
   }

   public byte[] getIv() {
      return this.engine.getIv();
   }

   public void setIv(byte[] value) {
      try {
         // Same copy rule as setKey.
         this.engine.setIv(value != null ? (byte[])(byte[])value.clone() : null);
      } catch (ProtocolException ex) {
         throw new ChannelException(ex);
      }
   }

   public void setIv(byte[] buffer, int offset, int count) {
      try {
         this.engine.setIv(ByteUtil.copyRange(buffer, offset, count));
      } catch (ProtocolException ex) {
         throw new ChannelException(ex);
      }
   }

   public void setIvText(String value) {
      try {
         this.engine.setIv(ByteUtil.toBytes(value, this.engine.getStringEncoding()));
      } catch (ProtocolException ex) {
         throw new ChannelException(ex);
      }
   }

   public byte[] getSalt() {
      return this.engine.getSalt();
   }

   public void setSalt(byte[] value) {
      try {
         // Same copy rule as setKey.
         this.engine.setSalt(value != null ? (byte[])(byte[])value.clone() : null);
      } catch (ProtocolException ex) {
         throw new ChannelException(ex);
      }
   }

   public void setSalt(byte[] buffer, int offset, int count) {
      try {
         this.engine.setSalt(ByteUtil.copyRange(buffer, offset, count));
      } catch (ProtocolException ex) {
         throw new ChannelException(ex);
      }
   }

   public void setSaltText(String value) {
      try {
         this.engine.setSalt(ByteUtil.toBytes(value, this.engine.getStringEncoding()));
      } catch (ProtocolException ex) {
         throw new ChannelException(ex);
      }
   }

   public String getCharset() {
      return this.engine.getCharset();
   }

   public void setSaltHex(String value) {
      try {
         this.engine.setSaltHex(value);
      } catch (ProtocolException ex) {
         throw new ChannelException(ex);
      }
   }

   public String getEncoding() {
      return this.engine.getEncoding();
   }

   public void setIvHex(String value) {
      try {
         this.engine.setIvHex(value);
      } catch (ProtocolException ex) {
         throw new ChannelException(ex);
      }
   }

   public byte[] getBuffer() {
      return this.engine.getBuffer();
   }

   public boolean isEnabled() {
      return this.engine.isEnabled();
   }

   public void setEnabled(boolean value) {
      try {
         this.engine.setEnabled(value);
      } catch (ProtocolException ex) {
         throw new ChannelException(ex);
      }
   }

   public int getPadding() {
      // The padding name is derived from this setting.
      return this.engine.getPadding();
   }

   /**
    * Translates the stored padding number; values outside 0 to 4 are rethrown as ChannelException.
    */
   public String getPaddingName() {
      try {
         int padding = this.getPadding();
         switch (padding) {
            case PADDING_PKCS7:
               return "PKCS7";
            case PADDING_ZEROS:
               return "ZEROS";
            case PADDING_NONE:
               return "NONE";
            case PADDING_ANSIX923:
               return "ANSIX923";
            case PADDING_ISO10126:
               return "ISO10126";
         }

         throw new ProtocolException("The Enum value '" + padding + "' is invalid.");
      } catch (ProtocolException ex) {
         throw new ChannelException(ex);
      }
   }

   public void setPadding(int value) {
      try {
         this.engine.setPadding(value);
      } catch (ProtocolException ex) {
         throw new ChannelException(ex);
      }
   }

   /**
    * Case-insensitive, so "ansix923" selects 3; null or an unknown name ends in ChannelException.
    */
   public void setPaddingName(String value) {
      try {
         if (value == null) {
            throw new ProtocolException("The Enum string value can't be null.");
         }

         if (value.equalsIgnoreCase("PKCS7")) {
            this.setPadding(0);
         } else if (value.equalsIgnoreCase("ZEROS")) {
            this.setPadding(1);
         } else if (value.equalsIgnoreCase("NONE")) {
            this.setPadding(2);
         } else if (value.equalsIgnoreCase("ANSIX923")) {
            this.setPadding(3);
         } else {
            if (!value.equalsIgnoreCase("ISO10126")) {
               throw new ProtocolException("The Enum string value '" + value + "' is invalid.");
            }

            this.setPadding(4);
         }
      } catch (ProtocolException ex) {
         throw new ChannelException(ex);
      }
   }

   public boolean isNullValue() {
      // Reports the engine's flag, the value that setFlag writes.
      return this.engine.getFlag();
   }

   public void setFlag(boolean value) {
      try {
         this.engine.setFlag(value);
      } catch (ProtocolException ex) {
         throw new ChannelException(ex);
      }
   }

   public String transform(String value) {
      try {
         return this.engine.transform(value);
      } catch (ProtocolException ex) {
         throw new ChannelException(ex);
      }
   }

   public void reset() {
      try {
         this.engine.reset();
      } catch (ProtocolException ex) {
         throw new ChannelException(ex);
      }
   }

   /**
    * Runs the engine's encrypt and returns its output directly; only the exception type changes
    * here.
    */
   public byte[] encrypt(byte[] buffer, boolean isFinal) {
      try {
         return this.engine.encrypt(buffer, isFinal);
      } catch (ProtocolException ex) {
         throw new ChannelException(ex);
      }
   }

   public void finish() {
      try {
         this.engine.finish();
      } catch (ProtocolException ex) {
         throw new ChannelException(ex);
      }
   }

   public byte[] decrypt(byte[] buffer, boolean isFinal) {
      try {
         return this.engine.decrypt(buffer, isFinal);
      } catch (ProtocolException ex) {
         throw new ChannelException(ex);
      }
   }

   public void close() {
      try {
         this.engine.close();
      } catch (ProtocolException ex) {
         throw new ChannelException(ex);
      }
   }

   public void setInputStream(InputStream value) {
      try {
         this.engine.setInputStream(value);
      } catch (ProtocolException ex) {
         throw new ChannelException(ex);
      }
   }

   public void setOutputStream(OutputStream value) {
      try {
         this.engine.setOutputStream(value);
      } catch (ProtocolException ex) {
         throw new ChannelException(ex);
      }
   }

   /**
    * The only method that checks for a missing engine before calling it; the others call through
    * directly.
    */
   public void dispose() {
      try {
         if (this.engine != null) {
            this.engine.dispose();
         }
      } catch (ProtocolException ex) {
         throw new ChannelException(ex);
      }
   }

   @Override
   public void onError(int errorCode, String description) {
      // Error callbacks go to the listener's onStep with the same code and text and are dropped
      // when no listener is set.
      if (this.listener != null) {
         this.listener.onStep(errorCode, description);
      }
   }

   @Override
   public void onEvent(long eventData, int eventCode) {
      // Event callbacks go to onCount with the arguments in the same order, and are dropped when
      // no listener is set.
      if (this.listener != null) {
         this.listener.onCount(eventData, eventCode);
      }
   }
}
