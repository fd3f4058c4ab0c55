/*
 * Exception subtype that passes an error source code and text to DriverException2.
 */
package JalraTor;

class TypedNameColumn extends DriverException2 {
  TypedNameColumn(int errorSource, String srcText) {
    super(errorSource, srcText);
  }
}
