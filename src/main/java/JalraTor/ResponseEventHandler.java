package JalraTor;

public class ResponseEventHandler implements ProcessorCallback {

	private ElementVisitor listener = null;
	
	public ResponseEventHandler(ElementVisitor listener) {
		this.listener = listener;
	}
	
	/**
     * Handles an incoming element.  Calls the <code>visit</code> method
     * of the <code>listener</code> assigned.
     *
     * @param rq The request context.
     * @param xe The incoming entity.
     *
     * @exception ConnectorException Thrown if an error occurs in processing.
	 */
	@Override
	public void process(RequestContext rq, RowKey xe) throws ConnectorException {
		// With no listener, elements are dropped silently.
		if( listener != null ){
    		// Each element is wrapped as writable so the listener can change it.
    		ItemAdapter item = new ItemAdapter(xe);
    		item.setWritable(true);
    		listener.visit(item);
    	}
	}

}
