/*
 * A BaseHandler with nothing added; the no-argument constructor passes a null ExtendedHandler.
 */
package JalraTor;

public class DefaultSchemaHandler extends BaseHandler{

    public DefaultSchemaHandler(){
    	this(null);
    }

    public DefaultSchemaHandler(ExtendedHandler sch){
        super(sch);
    }
}
