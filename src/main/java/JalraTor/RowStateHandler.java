package JalraTor;

/**
 * State held in an object store or for the row being evaluated; close releases it when the store
 * is cleared or the row state is reset.
 */
public interface RowStateHandler {

    void close() throws Exception;
}
