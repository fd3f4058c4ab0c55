/*
 * Holds LZMA settings defaulting to version 1.1 with empty property bytes; fromSize sets the
 * dictionary size and derives the method name from it.
 */
package JalraTor;

class LzmaProperties {

  String methodName = "LZMA";
  int majorVersion = 1;
  int minorVersion = 1;
  long dictionarySize = 196865L;
  byte[] properties = SettingsBase.EMPTY_BYTES;

  boolean isDefault() {
    return majorVersion == 1 && minorVersion == 1;
  }

  public static LzmaProperties fromSize(long size) {
    LzmaProperties result = new LzmaProperties();
    result.dictionarySize = size;
    result.methodName = CompressionMethodNames.getMethodName(size);
    return result;
  }
}
