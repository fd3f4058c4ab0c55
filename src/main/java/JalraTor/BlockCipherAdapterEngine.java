package JalraTor;

/**
 * Passes the name and value to CipherBase with a fixed mode of 3.
 */
public class BlockCipherAdapterEngine extends CipherBase {
   public BlockCipherAdapterEngine(Object name, Object value) {
      super(name, value, 3);
   }
}
