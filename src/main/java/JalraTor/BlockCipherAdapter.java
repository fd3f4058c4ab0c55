/*
 * Public facade over a BlockCipherAdapterEngine, which holds the cipher state: key, IV, auxiliary
 * bytes, mode, padding, encoding, format, and the input and output streams. Each setter and
 * operation forwards to the engine and rethrows any DriverException2 as an unchecked
 * EdiRuntimeException, so callers handle no checked exceptions. Mode and padding take integer
 * codes or case-insensitive names. The engine reports back through onError and onEvent, which are
 * relayed to an optional StatusListener4 as onMessage and onProgress.
 */
package JalraTor;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Implements ElementMarker so that the engine can call back into onError and onEvent.
 */
public class BlockCipherAdapter implements ElementMarker {
   /**
    * Codes passed to the engine by setMode; no constant uses 6, and getModeName throws for it.
    */
   public static final int MODE_CBC = 0;
   public static final int MODE_ECB = 1;
   public static final int MODE_OFB = 2;
   public static final int MODE_CFB = 3;
   public static final int MODE_CTS = 4;
   public static final int MODE_OFB8 = 5;
   public static final int MODE_CFB8 = 7;
   /**
    * Codes for setPadding(int); getPaddingName accepts only 0 through 4.
    */
   public static final int PADDING_PKCS7 = 0;
   public static final int PADDING_ZEROS = 1;
   public static final int PADDING_NONE = 2;
   public static final int PADDING_ANSIX923 = 3;
   public static final int PADDING_ISO10126 = 4;
   /**
    * Created in the constructor and used by every method; close is the only one that checks it for
    * null.
    */
   private BlockCipherAdapterEngine engine = null;
   /**
    * Optional; while it is null, engine callbacks are dropped.
    */
   private StatusListener4 listener = null;

   public BlockCipherAdapter() {
      this((StatusListener4)null);
   }

   public BlockCipherAdapter(StatusListener4 listener) {
      this(listener, (Object)null);
   }

   /**
    * The engine receives this object for callbacks, and as its second argument it receives parent,
    * or this object again when parent is null.
    */
   public BlockCipherAdapter(StatusListener4 listener, Object parent) {
      this.listener = listener;

      try {
         this.engine = new BlockCipherAdapterEngine(this, parent == null ? this : parent);
         // Defaults are applied while initializing is true: CBC mode, PKCS7 padding, an empty key,
         // IV, auxiliary bytes, IV string, encoding and format, disabled, and not read-only.
         this.engine.initializing = true;
         this.engine.setOverwrite(false);
         this.engine.setMode(0);
         this.engine.setIvString("");
         this.engine.setKey(new byte[0]);
         this.engine.setIv(new byte[0]);
         this.engine.setAux(new byte[0]);
         this.engine.setEncoding("");
         this.engine.setFormat("");
         this.engine.setEnabled(false);
         this.engine.setPadding(0);
         this.engine.setReadOnly(false);
      } catch (DriverException2 ignored) {
         ;
      }

      this.engine.initializing = false;
   }

   public void setListener(StatusListener4 listener) {
      this.listener = listener;
   }

   public int getMode() {
      return this.engine.getMode();
   }

   public String getModeName() {
      try {
         // Maps the engine's current code back to a name; e.g. 5 gives 8OFB and 7 gives 8CFB,
         // while an unlisted code such as 6 throws an EdiRuntimeException wrapping the
         // invalid-value error.
         int value = this.getMode();
         switch (value) {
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
            case MODE_OFB8:
               return "8OFB";
            case MODE_CFB8:
               return "8CFB";
            default:
               throw new DriverException2("The Enum value '" + value + "' is invalid.");
         }
      } catch (DriverException2 ex) {
         throw new EdiRuntimeException(ex);
      }
   }

   public void setMode(int mode) {
      try {
         // Any int is passed straight to the engine; it is not checked here against the mode
         // constants.
         this.engine.setMode(mode);
      } catch (DriverException2 ex) {
         throw new EdiRuntimeException(ex);
      }
   }

   public void setMode(String mode) {
      try {
         // Null and unknown names raise DriverException2, which the catch below rewraps as
         // EdiRuntimeException.
         if (mode == null) {
            throw new DriverException2("The Enum string value can't be null.");
         }

         // Names match case-insensitively, so cbc and CBC both select code 0; the two variants
         // with a leading 8 map to 5 and 7.
         if (mode.equalsIgnoreCase("CBC")) {
            this.setMode(0);
         } else if (mode.equalsIgnoreCase("ECB")) {
            this.setMode(1);
         } else if (mode.equalsIgnoreCase("OFB")) {
            this.setMode(2);
         } else if (mode.equalsIgnoreCase("CFB")) {
            this.setMode(3);
         } else if (mode.equalsIgnoreCase("CTS")) {
            this.setMode(4);
         } else if (mode.equalsIgnoreCase("8OFB")) {
            this.setMode(5);
         } else {
            if (!mode.equalsIgnoreCase("8CFB")) {
               throw new DriverException2("The Enum string value '" + mode + "' is invalid.");
            }

            this.setMode(7);
         }
      } catch (DriverException2 ex) {
         throw new EdiRuntimeException(ex);
      }

   }

   public String getIvString() {
      return this.engine.getIvString();
   }

   public void setIvString(String ivString) {
      try {
         this.engine.setIvString(ivString);
      } catch (DriverException2 ex) {
         throw new EdiRuntimeException(ex);
      }
   }

   /**
    * Returns whatever the engine gives; this method does not clone it, unlike setKey(byte[]).
    */
   public byte[] getKey() {
      return this.engine.getKey();
   }

   public void setKey(byte[] key) {
      try {
         // Cloning hands the engine a separate array, so later edits to the caller's array cannot
         // reach the stored key; null is passed through unchanged.
         this.engine.setKey(key != null ? (byte[])((byte[])key.clone()) : null);
      } catch (DriverException2 ex) {
         throw new EdiRuntimeException(ex);
      }
   }

   public void setKey(byte[] keyBuffer, int keyOffset, int keyLength) {
      try {
         // Only the range produced by StringUtils3.copyOfRange is handed to the engine.
         this.engine.setKey(StringUtils3.copyOfRange(keyBuffer, keyOffset, keyLength));
      } catch (DriverException2 ex) {
         throw new EdiRuntimeException(ex);
      }
   }

   public void setKey(String key) {
      try {
         // The string is converted to bytes with the engine's key encoding.
         this.engine.setKey(StringUtils3.toBytes(key, this.engine.getKeyEncoding()));
      } catch (DriverException2 ex) {
         throw new EdiRuntimeException(ex);
      }
   }

   public byte[] getIv() {
      return this.engine.getIv();
   }

   public void setIv(byte[] iv) {
      try {
         // Handled like setKey(byte[]): the array is cloned and null passes through.
         this.engine.setIv(iv != null ? (byte[])((byte[])iv.clone()) : null);
      } catch (DriverException2 ex) {
         throw new EdiRuntimeException(ex);
      }
   }

   public void setIv(byte[] ivBuffer, int ivOffset, int ivLength) {
      try {
         this.engine.setIv(StringUtils3.copyOfRange(ivBuffer, ivOffset, ivLength));
      } catch (DriverException2 ex) {
         throw new EdiRuntimeException(ex);
      }
   }

   public void setIv(String iv) {
      try {
         // IV text is converted with the key encoding; there is no separate IV encoding.
         this.engine.setIv(StringUtils3.toBytes(iv, this.engine.getKeyEncoding()));
      } catch (DriverException2 ex) {
         throw new EdiRuntimeException(ex);
      }
   }

   public byte[] getAux() {
      return this.engine.getAux();
   }

   public void setAux(byte[] aux) {
      try {
         // Cloned like the key and IV, and null passes through.
         this.engine.setAux(aux != null ? (byte[])((byte[])aux.clone()) : null);
      } catch (DriverException2 ex) {
         throw new EdiRuntimeException(ex);
      }
   }

   public void setAux(byte[] auxBuffer, int auxOffset, int auxLength) {
      try {
         this.engine.setAux(StringUtils3.copyOfRange(auxBuffer, auxOffset, auxLength));
      } catch (DriverException2 ex) {
         throw new EdiRuntimeException(ex);
      }
   }

   public void setAux(String aux) {
      try {
         // Also converted with the key encoding.
         this.engine.setAux(StringUtils3.toBytes(aux, this.engine.getKeyEncoding()));
      } catch (DriverException2 ex) {
         throw new EdiRuntimeException(ex);
      }
   }

   public String getEncoding() {
      return this.engine.getEncoding();
   }

   public void setEncoding(String encoding) {
      try {
         this.engine.setEncoding(encoding);
      } catch (DriverException2 ex) {
         throw new EdiRuntimeException(ex);
      }
   }

   public String getFormat() {
      return this.engine.getFormat();
   }

   public void setFormat(String format) {
      try {
         this.engine.setFormat(format);
      } catch (DriverException2 ex) {
         throw new EdiRuntimeException(ex);
      }
   }

   public byte[] getOutput() {
      return this.engine.getOutput();
   }

   public boolean isReady() {
      return this.engine.isReady();
   }

   public void setEnabled(boolean enabled) {
      try {
         this.engine.setEnabled(enabled);
      } catch (DriverException2 ex) {
         throw new EdiRuntimeException(ex);
      }
   }

   public int getPadding() {
      return this.engine.getPadding();
   }

   public String getPaddingName() {
      try {
         // Reverse of setPadding(String); any code outside 0 to 4 throws a wrapped
         // DriverException2.
         int value = this.getPadding();
         switch (value) {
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
            default:
               throw new DriverException2("The Enum value '" + value + "' is invalid.");
         }
      } catch (DriverException2 ex) {
         throw new EdiRuntimeException(ex);
      }
   }

   public void setPadding(int padding) {
      try {
         this.engine.setPadding(padding);
      } catch (DriverException2 ex) {
         throw new EdiRuntimeException(ex);
      }
   }

   public void setPadding(String padding) {
      try {
         if (padding == null) {
            throw new DriverException2("The Enum string value can't be null.");
         }

         // Case-insensitive like setMode(String); null or an unrecognised name ends in an
         // EdiRuntimeException.
         if (padding.equalsIgnoreCase("PKCS7")) {
            this.setPadding(PADDING_PKCS7);
         } else if (padding.equalsIgnoreCase("ZEROS")) {
            this.setPadding(PADDING_ZEROS);
         } else if (padding.equalsIgnoreCase("NONE")) {
            this.setPadding(PADDING_NONE);
         } else if (padding.equalsIgnoreCase("ANSIX923")) {
            this.setPadding(PADDING_ANSIX923);
         } else {
            if (!padding.equalsIgnoreCase("ISO10126")) {
               throw new DriverException2("The Enum string value '" + padding + "' is invalid.");
            }

            this.setPadding(PADDING_ISO10126);
         }
      } catch (DriverException2 ex) {
         throw new EdiRuntimeException(ex);
      }

   }

   public boolean isInitialized() {
      return this.engine.isInitialized();
   }

   public void setReadOnly(boolean readOnly) {
      try {
         this.engine.setReadOnly(readOnly);
      } catch (DriverException2 ex) {
         throw new EdiRuntimeException(ex);
      }
   }

   public String transform(String data) {
      try {
         // The engine performs the transformation, and this wrapper adds only the exception
         // conversion.
         return this.engine.transform(data);
      } catch (DriverException2 ex) {
         throw new EdiRuntimeException(ex);
      }
   }

   public void reset() {
      try {
         this.engine.reset();
      } catch (DriverException2 ex) {
         throw new EdiRuntimeException(ex);
      }
   }

   public byte[] encrypt(byte[] input, boolean flush) {
      try {
         return this.engine.encrypt(input, flush);
      } catch (DriverException2 ex) {
         throw new EdiRuntimeException(ex);
      }
   }

   public void init() {
      try {
         this.engine.init();
      } catch (DriverException2 ex) {
         throw new EdiRuntimeException(ex);
      }
   }

   public byte[] decrypt(byte[] input, boolean flush) {
      try {
         return this.engine.decrypt(input, flush);
      } catch (DriverException2 ex) {
         throw new EdiRuntimeException(ex);
      }
   }

   public void finish() {
      try {
         this.engine.finish();
      } catch (DriverException2 ex) {
         throw new EdiRuntimeException(ex);
      }
   }

   public void setInput(InputStream input) {
      try {
         this.engine.setInput(input);
      } catch (DriverException2 ex) {
         throw new EdiRuntimeException(ex);
      }
   }

   public void setOutput(OutputStream output) {
      try {
         this.engine.setOutput(output);
      } catch (DriverException2 ex) {
         throw new EdiRuntimeException(ex);
      }
   }

   public void close() {
      try {
         if (this.engine != null) {
            this.engine.close();
         }
      } catch (DriverException2 ex) {
         throw new EdiRuntimeException(ex);
      }
   }

   @Override
   public void onError(int errorCode, String errorDesc) {
      if (this.listener != null) {
         this.listener.onMessage(errorCode, errorDesc);
      }

   }

   @Override
   public void onEvent(long code, int intParam) {
      if (this.listener != null) {
         this.listener.onProgress(code, intParam);
      }

   }
}
