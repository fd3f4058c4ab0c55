/*
 * Binds the DB2 dialect to one fixed JDBC driver class name, set at construction and also returned
 * by getDriverClassName.
 */
package JalraTor;

class Db2Driver extends Db2Dialect {
 public static final String DRIVER_CLASS_NAME = "cdata.jdbc.db2.DB2Driver";
  
 @Override
 protected DriverLoader createInstance() {
    return new Db2Driver();
 }

 public Db2Driver() {
   super();
   super.setDriverClassName(DRIVER_CLASS_NAME);
  }
    
  @Override
  public String getDriverClassName() {
    return DRIVER_CLASS_NAME;
  } 
}
