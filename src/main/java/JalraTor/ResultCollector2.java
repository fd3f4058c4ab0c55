/*
 * Collects parsed records into an in-memory Vector: onRecord takes the context's root row, applies
 * the context schema to it, then appends it. onRecords does nothing, so batched records are not
 * collected.
 */
package JalraTor;

import java.util.ArrayList;
import java.util.Vector;

class ResultCollector2 implements ParseListener {

	private Vector<ResultRow> results = new Vector<ResultRow>();

	public Vector<ResultRow> getResults() {
		return this.results;
	}

	@Override
	public void onRecord(OperationContext context) throws ConnectorException {
		ResultRow nodeCopy = context.getRoot();
		StringUtils3.applySchema(context.getSchema(), nodeCopy, false);
		this.results.add(nodeCopy);
	}

	@Override
	public void onRecords(ArrayList<ResultRow> records) throws ConnectorException {

	}

}
