/*
 * Aggregate function built from countBigName with a fixed type code.
 */
package JalraTor;

class BigIntColumnType2 extends AggregateFunction {
   public BigIntColumnType2() {
      super(countBigName, -5);
   }
}
