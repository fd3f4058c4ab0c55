/*
 * Callback contract, built on SessionBase, that receives codes, entries, info, errors, markers,
 * accessors and column values as write calls. No method returns a value, so each implementer
 * decides alone how to store or show what it receives.
 */
package JalraTor;

/**
 * Receives the events of an AmqpConnection (connected, disconnected, errors, links, messages), one
 * method an event.
 */
public interface AmqpConnectionListener extends SessionBase{
	void writeCode(int AssemblyInfo, String errBlocking);

	void writeEntry(String qualifySessionPrototype, int arg1, String members);

	void writeInfo(int AssemblyInfo, String errBlocking);

	void writeError(int AssemblyInfo, String errBlocking);

	void writeMarker(String qualifySessionPrototype, int arg1);
	
	void writeAccessor(int arg1, String accessorName, String accessData);
	
	/**
	 * The cardinality array is passed through as given; this interface fixes neither its length
	 * nor its contents.
	 */
	void writeColumnData(String qualifySessionPrototype, int arg1, String columnName, int arg3, String data, int[] cardinality);
	
	void writeColumn(String qualifySessionPrototype, int arg1, String columnName, int arg3, String data);

	void writeColumnRange(String qualifySessionPrototype, int arg1, String columnName, int arg3, String data, int arg5, int arg6);
}
