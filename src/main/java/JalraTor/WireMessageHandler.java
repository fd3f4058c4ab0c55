/*
 * Receives the events parsed from the wire, one callback each: codes, errors, option flags,
 * parameters, messages, row ranges, stream and entry descriptions, data blocks, notices, state
 * values and binary rows.
 */
package JalraTor;

public interface WireMessageHandler {
  void onCode(int code);

  void onError(int code, String message);
  
  void onFlags(int optionCode, int enabled, boolean[] states);

  void onParameter(String name, String value);

  void onMessage(int code, String message, String description);

  void onRange(int rangeStart, long sourceRow, long targetRow, int rows);
  
  /**
   * Besides the name and content type, the arguments are passed through as received.
   */
  void onStream(String name, String contentType, String ignore1, int ignore2, String ignore3, long ignore4, String ignore5);

  void onEntry(String catalog, String table, String schema, int metaId);

  void onBlock(byte[] data, String name, String ignore1, String ignore2, boolean[] ignore3);

  void onNotice(String msg);

  void onState(int stateValue);

  void onBinary(int rownum, long ignore1, int num, byte[] data);
}
