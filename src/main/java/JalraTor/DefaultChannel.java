/*
 * Package-private AvgAggregateFunction subclass whose only member is a no-argument constructor
 * that calls super.
 */
package JalraTor;

class DefaultChannel extends AvgAggregateFunction {

	public DefaultChannel() {
		super();
	}

}
