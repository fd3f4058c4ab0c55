package JalraTor;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Encodes a password the way MySQL stores one for mysql_native_password: "*" and the upper-case
 * hex of SHA1(SHA1(password)); an empty password is stored empty.
 */
final class CredentialEncoder {
  private final Charset charset;

  /**
   * @param charset the character set of the password's bytes; null means UTF-8
   */
  public CredentialEncoder(Charset charset) {
    this.charset = charset != null ? charset : StandardCharsets.UTF_8;
  }

  public String encode(String password) {
    if (password == null || password.isEmpty()) {
      return "";
    }
    try {
      MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
      byte[] stage1 = sha1.digest(password.getBytes(charset));
      byte[] stage2 = sha1.digest(stage1);
      StringBuilder text = new StringBuilder("*");
      for (byte b : stage2) {
        text.append(Character.toUpperCase(Character.forDigit((b >> 4) & 0xF, 16)));
        text.append(Character.toUpperCase(Character.forDigit(b & 0xF, 16)));
      }
      return text.toString();
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }
}
