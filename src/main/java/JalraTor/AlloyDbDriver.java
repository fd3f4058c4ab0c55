/*
 * Driver loader tied to its DRIVER_CLASS name, which it passes to the base constructor and reports
 * back; createInstance returns another loader of the same kind.
 */
package JalraTor;

class AlloyDbDriver extends DriverLoader {
   public static final String DRIVER_CLASS = "cdata.jdbc.alloydb.AlloyDBDriver";

   public AlloyDbDriver() {
      super(DRIVER_CLASS);
   }

   @Override
   public String getDriverClassName() {
      return DRIVER_CLASS;
   }

   @Override
   protected DriverLoader createInstance() {
      return new AlloyDbDriver();
   }
}
