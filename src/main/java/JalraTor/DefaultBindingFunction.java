/*
 * Subclass that takes all behaviour from AvgAggregateFunction unchanged.
 */
package JalraTor;

class DefaultBindingFunction extends AvgAggregateFunction{
    public DefaultBindingFunction(){
        super();
    }
}
