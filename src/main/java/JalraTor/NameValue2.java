/*
 * Mutable pair of a public name string and an arbitrary object value.
 */
package JalraTor;

final class NameValue2 {
    public String name;
    public Object value;
}
