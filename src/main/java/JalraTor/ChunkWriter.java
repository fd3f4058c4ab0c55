package JalraTor;

/**
 * Callback that receives record and chunk output together with its name, type and field name.
 */
public interface ChunkWriter {

   void writeRecord(byte[] buffer, String name, String type, String fieldName,
                    boolean compressed);

   /**
    * Writes one piece of a larger value; index and size place the piece.
    */
   void writeChunk(byte[] buffer, String name, String type, String fieldName,                      
                    int index, int size);

   void reportError(int status, String description, String sqlLogic);

}
