/*
 * A read-write accessor for a single untyped Object value.
 */
package JalraTor;

public interface ValueAccessor {
   Object getValue();

   void setValue(Object value);
}
