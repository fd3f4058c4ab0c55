/*
 * Wraps and unwraps key material with the key-wrap scheme. The plaintext is split into 8-byte
 * blocks, and six passes push each block through a 16-byte block cipher together with a running
 * 8-byte check value, which is prepended to the output. A static setting chooses the path: either
 * the JCE "AESKW" cipher from the BCFIPS provider does the work, or a loop in this class drives
 * the block cipher built by CipherSetup. Unwrapping runs the passes backwards and rejects input
 * whose recovered check value differs from the IV.
 */
package JalraTor;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class AesKeyWrap {
  /**
   * Check value used when the caller passes a null or empty IV. Unwrap compares the recovered
   * value against it, and the provider path accepts no other IV.
   */
  private static final byte[] DEFAULT_IV = new byte[]{(byte)(-90), (byte)(-90), (byte)(-90), (byte)(-90), (byte)(-90), (byte)(-90), (byte)(-90), (byte)(-90)};
  private Cipher cipher;

  /**
   * Writes l big-endian into val[off..off+7]; for example, 258 leaves 0x01 and 0x02 in the last
   * two bytes and zeros before them.
   */
  private static void putLong(long l, byte[] val, int off) {
    for(int i = 7; i >= 0; i--) {
      val[off + i] = (byte)(l & 255L);
      l >>>= 8;
    }

  }

  public byte[] wrap(byte[] KWK, byte[] P, int offset, int length) throws Exception {
    return this.wrap(KWK, (byte[])null, P, offset, length);
  }

  public byte[] wrap(byte[] KWK, byte[] IV, byte[] P, int offset, int length) throws Exception {
    if(SettingsBase.useFipsCompliantApi) {
      return this.crypt(KWK, IV, P, offset, length, true);
    } else {
      if(IV == null || IV.length == 0) {
        IV = DEFAULT_IV;
      }

      CryptoException sb;
      // Input must hold at least two 8-byte blocks and a whole number of them, so 8 or 20 bytes
      // fail here.
      if(length < 16 || length % 8 != 0 || IV.length != 8) {
        sb = new CryptoException("Invalid length.");
        throw sb;
      } else {
        CipherSetup setup = new CipherSetup();
        setup.setCipherMode(1);
        setup.setPaddingMode(2);
        setup.setKey(KWK);
        BlockCipher3 cipher = setup.createEncryptor();
        byte[] buf1 = new byte[8 + length];
        byte[] temp = new byte[16];
        // Number of plaintext blocks; for 24 input bytes it is 3, the output is 32 bytes and the
        // loops run 18 block operations.
        int half = length / 8;
        System.arraycopy(IV, 0, buf1, 0, 8);
        System.arraycopy(P, offset, buf1, 8, length);

        for(int j = 0; j <= 5; ++j) {
          for(int k = 1; k <= half; ++k) {
            System.arraycopy(buf1, 0, temp, 0, 8);
            System.arraycopy(buf1, k * 8, temp, 8, 8);
            // Encrypts the check value in buf1[0..7] joined to block k. The counter written next
            // overwrites buf1[0..7], which works only because the old value is already copied into
            // temp.
            cipher.processBlock(temp, 0, temp.length, temp, 0);
            // Counter t = k + j*half runs from 1 to 6*half across all passes; XORing it into the
            // first half of the cipher output makes every step distinct.
            putLong((long)(k + j * half), buf1, 0);

            for(int g = 0; g < 8; ++g) {
              buf1[g] = (byte)(buf1[g] ^ temp[g]);
            }

            // The second half of the cipher output replaces block k, while the new check value
            // stays in buf1[0..7].
            System.arraycopy(temp, 8, buf1, k * 8, 8);
          }
        }

        return buf1;
      }
    }
  }

  public byte[] unwrap(byte[] KEK, byte[] C, int offset, int length) throws Exception {
    return this.unwrap(KEK, (byte[])null, C, offset, length);
  }

  public byte[] unwrap(byte[] KEK, byte[] IV, byte[] C, int offset, int length) throws Exception {
    if(SettingsBase.useFipsCompliantApi) {
      return this.crypt(KEK, IV, C, offset, length, false);
    } else {
      if(IV == null || IV.length == 0) {
        IV = DEFAULT_IV;
      }

      CryptoException sb;
      if(length < 16 || length % 8 != 0 || IV.length != 8) {
        sb = new CryptoException("Invalid length.");
        throw sb;
      } else {
        CipherSetup setup = new CipherSetup();
        setup.setCipherMode(1);
        setup.setPaddingMode(2);
        setup.setKey(KEK);
        BlockCipher3 cipher = setup.createDecryptor();
        byte[] buf2 = new byte[length - 8];
        byte[] temp2 = new byte[8];
        byte[] temp1 = new byte[16];
        // The ciphertext carries the check value in its first 8 bytes, so 32 input bytes give 3
        // blocks and 24 output bytes.
        int half = length / 8 - 1;
        System.arraycopy(C, offset, temp2, 0, 8);
        System.arraycopy(C, offset + 8, buf2, 0, buf2.length);

        int r;
        // Steps run in the reverse order of wrap, with the counter going from 6*half down to 1, so
        // each decryption undoes its matching encryption.
        for(int j = 5; j >= 0; --j) {
          for(r = half; r > 0; --r) {
            // Rebuilds the encrypted first half as check value XOR counter before adding block r
            // and decrypting.
            putLong((long)(r + j * half), temp1, 0);

            for(int k = 0; k < 8; ++k) {
              temp1[k] ^= temp2[k];
            }

            System.arraycopy(buf2, (r - 1) * 8, temp1, 8, 8);
            cipher.processBlock(temp1, 0, temp1.length, temp1, 0);
            System.arraycopy(temp1, 0, temp2, 0, 8);
            System.arraycopy(temp1, 8, buf2, (r - 1) * 8, 8);
          }
        }

        // After all passes the check value must equal the IV; a wrong key or altered ciphertext
        // makes them differ.
        for(r = 0; r < 8; ++r) {
          if(IV[r] != temp2[r]) {
            throw new CryptoException("Integrity check failed.");
          }
        }

        return buf2;
      }
    }
  }

  private byte[] crypt(byte[] key, byte[] iv, byte[] input, int inputOffset, int inputLen, boolean wrap) throws CryptoException {
    // Only a null, empty or default IV passes. This exception is thrown before the try block, so
    // it is not rewrapped.
    if(iv != null && iv.length != 0 && !Arrays.equals(DEFAULT_IV, iv)) {
      throw new ProtocolException("IV cannot be used for AES key wrap.");
    } else {
      try {
        // The provider cipher is created once per instance and re-initialised on every call.
        if(this.cipher == null) {
          this.cipher = Cipher.getInstance("AESKW", "BCFIPS");
        }
        SecretKeySpec keySpec = null;
        keySpec = new SecretKeySpec(key, "aes");

        if(wrap) {
          SecretKeySpec e = new SecretKeySpec(input, inputOffset, inputLen, "aes");
          // Mode 3 is Cipher.WRAP_MODE; the input slice is treated as a secret key and wrapped.
          this.cipher.init(3, keySpec);
          return this.cipher.wrap(e);
        } else {
          byte[] data = input;
          // Copies only when the slice is not the whole array, because cipher.unwrap takes a full
          // array.
          if(inputOffset != 0 || input.length != inputLen) {
            data = new byte[inputLen];
            System.arraycopy(input, inputOffset, data, 0, inputLen);
          }

          // Mode 4 is Cipher.UNWRAP_MODE; the unwrapped key is returned as its raw encoded bytes.
          this.cipher.init(4, keySpec);
          return this.cipher.unwrap(data, "aes", Cipher.SECRET_KEY).getEncoded();
        }
      } catch (Exception ex) {
        // Any provider failure surfaces as a CryptoException that carries only the original
        // message, not the cause.
        throw new CryptoException(ex.getMessage());
      }
    }
  }
}
