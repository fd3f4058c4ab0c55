package JalraTor;

/**
 * Passes the name and value to CipherBase with a fixed mode of 3.
 */
public class TypedPair extends CipherBase {
   public TypedPair(Object name, Object value) {
      super(name, value, 3);
   }
}
