package JalraTor;

 /**
  * Function bound with the default name.
  */
 class DefaultFunction2 extends AvgAggregateFunction {
 	/**
	 * Initializes a new instance of the <code>DefaultFunction2</code> class.
 	 */
	public DefaultFunction2() {
		super();
	}
}
