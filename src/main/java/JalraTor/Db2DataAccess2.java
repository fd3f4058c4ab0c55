package JalraTor;

/**
 * Binds the Db2 dialect to a fixed driver class; the constructor and the getter report the same
 * name.
 */
class Db2DataAccess2 extends Db2Dialect {
 public static final String DRIVER_CLASS_NAME = "cdata.jdbc.db2.DB2Driver";
  
 @Override
 protected DriverLoader createInstance() {
    return new Db2DataAccess2();
 }

 public Db2DataAccess2() {
   super();
   super.setDriverClassName(DRIVER_CLASS_NAME);
  }
    
  @Override
  public String getDriverClassName() {
    return DRIVER_CLASS_NAME;
  } 
}
