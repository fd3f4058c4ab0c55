package JalraTor;

import java.util.Hashtable;

/**
 * The connection ids of a QUIC client: its own source id, the destination id it sends to (random
 * until the server picks one), the destination id that was replaced, and the spare ids that
 * NEW_CONNECTION_ID frames offer, by sequence number.
 */
class ConnectionIdManager {
	private static final int ID_LENGTH = 8;

	private byte[] sourceConnectionId = CryptoUtils.randomBytes(ID_LENGTH);
	private byte[] destinationConnectionId = CryptoUtils.randomBytes(ID_LENGTH);
	private byte[] previousDestinationId = SettingsBase.EMPTY_BYTES;
	private Hashtable spareIds = new Hashtable();

	public byte[] getSourceConnectionId() {
		return sourceConnectionId;
	}

	public byte[] getDestinationConnectionId() {
		return destinationConnectionId;
	}

	/**
	 * Takes the id the server chose as the new destination, keeping the one it replaces.
	 */
	public void setBackData(byte[] connectionId) {
		previousDestinationId = destinationConnectionId;
		destinationConnectionId = connectionId;
	}

	/**
	 * The destination id before the last setBackData: the original one after a Retry.
	 */
	public byte[] getPreviousData() {
		return previousDestinationId;
	}

	/**
	 * Keeps a spare id offered by the peer; a sequence number seen before keeps its first id.
	 */
	public void addChunk(byte[] connectionId, long sequenceNumber) {
		Long key = Long.valueOf(sequenceNumber);
		if (!spareIds.containsKey(key)) {
			spareIds.put(key, connectionId);
		}
	}
}
