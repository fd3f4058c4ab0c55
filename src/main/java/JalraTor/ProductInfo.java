/*
 * Holds product name, version and charset as mutable public static strings, plus two fixed size
 * constants.
 */
package JalraTor;

public class ProductInfo {
  public static String productName = "Example SQL Gateway";
  
  public static String productVersion = "5.0.0";
  
  public static String charset = "utf8";
  
  public static final int MAX_UNSIGNED_BYTE = 255;
  
  public static final int BUFFER_SIZE = 512;
}
