package JalraTor;

import cdata.sql.IDataAccess;

/**
 * Holds the underlying data access and hands out wrapped copies of it.
 */
public final class DataAccessFactory extends ConnectionContext {
   private IDataAccess dataAccess;

   public DataAccessFactory(String name) {
      super(name);
   }

   public void setDataAccess(IDataAccess dataAccess) {
      this.dataAccess = dataAccess;
   }

   /**
    * Readies the connection once its properties are set; the data access connects now unless
    * TransportConnectOnOpen is false, in which case it connects on first use.
    */
   public void initialize() throws Exception {
      if (getBooleanProperty("TransportConnectOnOpen", true)) {
         connect();
      }
   }

   @Override
   public Request createState() {
      return new SqlStatementFactory();
   }

   @Override
   public IDataAccess createDataAccess() {
      // Each call builds a new passthrough wrapper with logging over the stored access;
      // setDataAccess should run first.
      return new PassthroughDataAccess(this, new Logging(this, this.dataAccess));
   }

   public IDataAccess getDataAccess() {
      return this.dataAccess;
   }
}
