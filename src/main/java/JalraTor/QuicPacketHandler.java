package JalraTor;

import java.util.Hashtable;

/**
 * Dispatches received QUIC datagrams to one connection per remote host and port.
 */
public class QuicPacketHandler extends UdpConnection {

	private Hashtable connections;

	private final Object sendLock = new Object();

	public QuicPacketHandler() {
		super();		
	    connections = new Hashtable();
	}

	@Override
	public void notifyReceived(byte[] data, String host, int port) {
		String connectionID = host + ":" + port;
		synchronized(syncObject){
			QuicConnection connection = null;
			// Only a host:port with no connection yet goes through the size check and accept hook.
			if(!connections.containsKey(connectionID)){
				// Initial packets shorter than 1200 bytes are ignored.
				if(data.length < 1200){
					onError(1009,"Ignore the QUIC initial packets that length < 1200");
					return;
				}
				connection = createConnection(connectionID);
				boolean[] cancel=new boolean[1];
				cancel[0] = true;
				// cancel[0] starts true; a hook that sets it to false drops the packet and stores
				// no connection.
				checkPacket(host,port, cancel);
				if(!cancel[0]) return;
				// The connection is stored before its first packet, so later datagrams from that
				// host:port find it.
				MapUtil.put(connections, connectionID, connection);
				connection.notifyReceived(data,host,port);
			} else {
				connection = getConnection(connectionID);
				connection.notifyReceived(data,host,port);
			}
		}
	}

	@Override
	protected String processConfig(PropertyReader endTime) throws ProtocolException {
		String Value;
		Value = super.processConfig(endTime);
		return Value;
	}

	protected QuicConnection getConnection(String ID) throws ProtocolException {
		Object conn = MapUtil.get(connections,ID);
		// Unknown IDs raise ProtocolException 1008 instead of returning null.
		if(conn==null)
			throw new ProtocolException(1008,"Invalid connectionID.");
		return (QuicConnection)conn;
	}

	private QuicConnection createConnection(String ID){
		QuicConnection conn = null;
		Object oSyncObject = new Object();
		conn = new QuicConnection(null, oSyncObject, this);
		return conn;
	}

	/**
	 * Sends data to the given host and port.
	 */
	public void sendTo(byte[] data, String host, int port){
		// Sets the shared remote host and port before sending; sends are serialised so each
		// datagram keeps its own peer.
		synchronized(sendLock){
			setRemoteHost(host);
			setRemotePort(port);
			sendPayload(data);
		}
	}

	/**
	 * Hook called before a new connection is accepted; setting cancel[0] to false rejects it.
	 */
	public void checkPacket(String host, int port, boolean[] cancel){
	}

}
