/*
 * String constants naming the bulk insert, update, delete and upsert operations.
 */
package JalraTor;

public class BulkOperations {
  
  public static final String INSERT = "BULK_INSERT";
  public static final String UPDATE = "BULK_UPDATE";
  public static final String DELETE = "BULK_DELETE";
  public static final String UPSERT = "BULK_UPSERT";
  
}
