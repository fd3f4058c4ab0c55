/*
 * Maps a numeric method id to its display name through a fixed chain of equality checks covering
 * eighteen ids.
 */
package JalraTor;

class   CompressionMethodNames  {
  /**
   * The parameter is a long, so no id is narrowed before comparison. Each id appears once, so the
   * order of the checks does not change the result.
   */
  public static String getMethodName (final long defaultid)  {
    if (defaultid == 3) {
      return "Delta";
    } else if (defaultid == 196865) {
      return "Lzma";
    } else if (defaultid == 50528515) {
      return "BCJ";
    } else if (defaultid == 50528539) {
      return "BCJ2";
    } else if (defaultid == 50528773) {
      return "PPC";
    } else if (defaultid == 50529025) {
      return "Alpha";
    } else if (defaultid == 50529281) {
      return "IA64";
    } else if (defaultid == 50529537) {
      return "ARM";
    } else if (defaultid == 50529797) {
      return "M68";
    } else if (defaultid == 50530049) {
      return "ARMT";
    } else if (defaultid == 50530309) {
      return "Sparc";
    } else if (defaultid == 197633) {
      return "PPMD";
    } else if (defaultid == 229121) {
      return "Experimental";
    } else if (defaultid == 262658) {
      return "BZip2";
    } else if (defaultid == 0) {
      return "Copy";
    } else if (defaultid == 262408) {
      return "Deflate";
    } else if (defaultid == 116459265) {
      return "AES256";
    } else if (defaultid == 33) {
      return "Lzma2";
    } else {
      return "";
    }
  }

  
}
