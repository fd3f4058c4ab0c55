/*
 * Adapts the SocketServer callbacks to a ResultSink2. Each overridden callback passes its
 * arguments unchanged to one matching sink method and does nothing else, so the sink sees events
 * in the order SocketServer raises them. The sink is fixed at construction and never replaced.
 */
package JalraTor;

class DelegatingWriter extends SocketServer {
	private ResultSink2 sink = null;
	/**
	 * A null sink is accepted here but makes the first callback throw NullPointerException.
	 */
	public DelegatingWriter(Object caller, Object moduleType, ResultSink2 sink) {
    super(caller, moduleType);
	  this.sink = sink;
  }
	  
	  
  @Override
  protected void onConnected(String tabName, int totalRows, String sql) {
	  sink.writeTableText(tabName, totalRows, sql);
  }


	  
  @Override
  protected void onBlock(String tabName, int totalRows,boolean[] facets) {
	  sink.writeTableFlags(tabName, totalRows, facets);
  }


	  
  @Override
  protected void onData(String tabName, byte[] result, boolean front) {
	  sink.writeTableBytes(tabName, result, front);
  }

	  
  @Override
  protected void onDisconnected(String tabName, int totalRows, String sql) {
	  sink.writeTableSummary(tabName, totalRows, sql);
  }

	  
  @Override
  public void fireError(String tabName, int totalRows, String sql) {
	  sink.writeTableDetail(tabName, totalRows, sql);
  }


	  
  @Override
  public void onReadyToSend(String line) {
	  sink.writeLine(line);
  }
	
  
  
  @Override
  public void sendResultMeta(String set, byte[] b, String name, String value, String type, boolean[] bools) {
	  sink.writeField(set, b, name, value, type, bools);
  }

  
  @Override
  public void sendString(String jobid, String msg) {
	  sink.writeMessage(jobid, msg);
  }
  
  @Override
  public void writeTable(String jobid, String name, String contentType,int[] wrapInds, String[] name2, String[] type, String[] desc) {
	  sink.writeColumns(jobid, name, contentType, wrapInds, name2, type, desc);
  }
}
