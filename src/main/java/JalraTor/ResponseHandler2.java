/*
 * Callback interface for sending replies of several shapes back to a caller: messages, status,
 * errors, key/value pairs and triples, records, blobs, text, codes, numbers and raw byte ranges.
 * It only declares the methods, so each implementation decides how each form is written.
 */
package JalraTor;

public interface ResponseHandler2 
{
	
	void sendMessage(int id, String message);
	
	void sendIndexedMessage(String st, int id, String message);
	
	void sendStatus(int id, String details);
	
	void sendError(int id, String message);

	void sendPair(String key, String value);

	void sendTriple(int id, String key, String value);
	
	void sendFlags(String preambule, boolean[] flags);

	void sendRecord(String name, String short_name, String author, String description, String expression, boolean display);
	
	void sendBlob(byte[] blob, String subType, String codePage, String mime, boolean[] safetyFlags);
	
	void sendText(String text);
	
	void sendCode(int code);
	
	void sendNumber(int nbr);
	
	void sendNamedIndexed(String first, int id, String second);
	
	void sendBytes(int code, byte[] response, int offset, int size);
	
}
