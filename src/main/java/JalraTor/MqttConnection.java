package JalraTor;

/**
 * The MQTT client that MqttMessageForwarder hands its WebSocket transport's events and data to.
 * It reads the MQTT packets out of the received data and raises the client's events on the
 * listener, an MqttConnectionListener whose methods are the events in name order: Connected, ConnectionStatus,
 * Disconnected, Error, Log, MessageAck, MessageIn, MessageOut, ReadyToSend,
 * SSLServerAuthentication, SSLStatus, Subscribed, Unsubscribed. The message events run through a
 * DeferredCall2 under callbackLock.
 */
class MqttConnection {
	Object callbackLock = new Object();
	Object config;
	private MqttConnectionListener listener;
	private ByteQueue received = new ByteQueue();
	private DeferredCall2 pendingCall;

	MqttConnection(Object listener, Object config) {
		if (listener instanceof MqttConnectionListener)
			this.listener = (MqttConnectionListener)listener;
		this.config = config;
		this.pendingCall = new DeferredCall2(this);
	}

	/**
	 * The transport is up; the client is connected once the server's CONNACK comes in, so only a
	 * failed transport connection is reported here.
	 */
	void onConnected(int statusCode, String description) {
		if (statusCode != 0 && listener != null)
			listener.writeError(statusCode, description);
	}

	void onDisconnected(int statusCode, String description) {
		received.clear();
		if (listener != null)
			listener.writeWarning(statusCode, description);
	}

	void onError(int errorCode, String description) {
		if (listener != null)
			listener.writeNote(errorCode, description);
	}

	void onReadyToSend() {
		if (listener != null)
			listener.flush();
	}

	void onSslStatus(String message) {
		if (listener != null)
			listener.writeText(message);
	}

	void onStatus(String event, int code, String description, String detail) {
		if (listener != null)
			listener.writeNamedInt(event, code, description);
	}

	void onServerAuthentication(byte[] certEncoded, String certSubject, String certIssuer, String status, boolean[] accept) {
		if (listener != null)
			listener.writeKey(certEncoded, certSubject, certIssuer, status, accept);
	}

	/**
	 * Data may end anywhere in a packet: what is left after the last whole packet waits for the
	 * next data.
	 */
	void receiveData(byte[] data, boolean endOfMessage) {
		received.append(data);
		MqttPacket packet;
		while ((packet = MqttPacket.parse(received)) != null) {
			if (packet.getType() == 2) {
				packet.readByte();
				int returnCode = packet.readByte() & 0xFF;
				if (listener != null)
					listener.writeError(returnCode, returnCode == 0 ? "" : "Connection refused, return code " + returnCode + ".");
			} else if (packet.getType() == 3) {
				packet.skipHeader();
				String topic = packet.readString();
				int packetId = 0;
				if (packet.getQos() > 0)
					packetId = packet.readUnsignedShort();
				byte[] payload = packet.readBytes(packet.toBytes().length - packet.getOffset());
				pendingCall.queueBytes(packetId, topic, packet.getQos(), payload, packet.isRetain(), packet.isDup());
				pendingCall.run();
			}
		}
	}

	void runRange(int packetId, int first, int second, int third) {
		if (listener != null)
			listener.writeRange(packetId, first, second, third);
	}

	void runBytes(int packetId, String topic, int qos, byte[] message, boolean retained, boolean duplicate) {
		if (listener != null)
			listener.writeBlob(packetId, topic, qos, message, retained, duplicate);
	}

	void runText(String topic, int qos, int responseCode) {
		if (listener != null)
			listener.writeTriple(topic, qos, responseCode);
	}

	void runCode(String topic, int responseCode) {
		if (listener != null)
			listener.writeNumber(topic, responseCode);
	}

	void runBytesUpdate(int packetId, String topic, int qos, byte[] message, boolean retained, boolean duplicate) {
		if (listener != null)
			listener.writeBlobRow(packetId, topic, qos, message, retained, duplicate);
	}
}
