package JalraTor;

/**
 * Passes the owner and context to CipherBase with a fixed mode of 3.
 */
public class BlockCipherAdapterEngine extends CipherBase {
   public BlockCipherAdapterEngine(Object owner, Object context) {
      super(owner, context, 3);
   }
}
