package JalraTor;

import java.util.ArrayList;

/**
 * Receives what a parser finds under its record path: each record through the context that holds
 * it, or a batch of rows at once.
 */
public interface ParseListener {

	void onRecord(OperationContext context) throws ConnectorException;

	void onRecords(ArrayList<ResultRow> records) throws ConnectorException;
}
