/*
 * Options type whose no-argument constructor passes a null response handler to the base options.
 */
package JalraTor;

public class DefaultOptions4 extends BaseOptions
{
    public DefaultOptions4() {
        this(null);
    }
    
    public DefaultOptions4(final ResponseHandler3 responseHandler3) {
        super(responseHandler3);
    }
}
