/*
 * Writes outgoing packets: a command code with its query, raw bytes, or a header naming nodes,
 * both query texts and flags.
 */
package JalraTor;

public interface PacketWriter {
  void writeCode(int commandCode, String queryString);

  void writeBytes(byte[] bytes);

  void writeHeader(int commandCode, String slaveNode, int onlyOnError, String masterNode, String originalQuery, String finalQuery, int history);
}
