/*
 * Holds one private String exposed through getValue; the class itself never assigns it.
 */
package JalraTor;

class ValueHolder2 {

  private String value;

  public String getValue() {
    return value;
  }
}
