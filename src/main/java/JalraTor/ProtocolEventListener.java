package JalraTor;

/**
 * Receives the events of a protocol session: where its settings come from, its modules, log
 * lines, warnings and errors, cipher suites, commands, handshakes, connection messages and peer
 * certificates.
 */
public interface ProtocolEventListener {

	void onSource(String src);

	void onSourceChanged(String src);

	void onModule(String moduleName, String group, String level, boolean prefixed);

	void onInfo(String msg);

	void log(int level, String msg);

	void onCiphers(String testPhase, String[] ciphers);

	void onWarning(String msg);

	void onCommand(String cmdName);

	void onHandshake(String handshakeType);

	void onConnectionMessage(String cid, String msg);

	void onPeerCertificate(String event, String connId, String remoteId, boolean hasValidCert);

	void onError(String event, String error);
}
