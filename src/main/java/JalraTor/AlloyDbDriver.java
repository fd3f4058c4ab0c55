package JalraTor;

class AlloyDbDriver extends BaseDriver {
   /**
    * The name stays fixed because the base class loads the driver by this class name.
    */
   public static final String DRIVER_CLASS = "cdata.jdbc.alloydb.AlloyDBDriver";

   public AlloyDbDriver() {
      super.setClassName(DRIVER_CLASS);
   }

   @Override
   public String getDriverClassName() {
      return DRIVER_CLASS;
   }

   @Override
   protected DriverLoader createDriver() {
      return new AlloyDbDriver();
   }
}
