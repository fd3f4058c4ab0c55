package JalraTor;

import java.util.Hashtable;
import java.util.Vector;

/**
 * An AMQP session: its local and remote channel, the state of its BEGIN/END exchange (1 begun, 3
 * mapped, 4 ending, 5 ended), the transfer ids and windows of both sides, the links attached on it
 * and its outgoing deliveries by delivery id. The default session settings of a connection are an
 * AmqpSession too, copied into each new session.
 */
class AmqpSession {

	private String name = "";
	private int channel = 0;
	private int remoteChannel = -1;
	private int state = 0;
	private long incomingWindow;
	private long outgoingWindow;
	private long handleMax;
	private long nextIncomingId = 0;
	private long nextOutgoingId = 0;
	private long remoteIncomingWindow = 0;
	private long remoteOutgoingWindow = 0;
	private long nextDeliveryId = 0;
	private Vector<AmqpLink> links = new Vector<>();
	private Hashtable<Long, TypedValue> deliveries = new Hashtable<>();

	public AmqpSession() {
		reset();
	}

	/**
	 * Back to the default windows and handle limit.
	 */
	public void reset() {
		incomingWindow = 0x7FFFFFFFL;
		outgoingWindow = 0x7FFFFFFFL;
		handleMax = 0xFFFFFFFFL;
	}

	public void copySettings(AmqpSession settings) {
		incomingWindow = settings.incomingWindow;
		outgoingWindow = settings.outgoingWindow;
		handleMax = settings.handleMax;
	}

	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public int getChannel() { return channel; }
	public void setChannel(int channel) { this.channel = channel; }
	public int getRemoteChannel() { return remoteChannel; }
	public void setRemoteChannel(int remoteChannel) { this.remoteChannel = remoteChannel; }
	public int getState() { return state; }
	public void setState(int state) { this.state = state; }
	public long getIncomingWindow() { return incomingWindow; }
	public void setIncomingWindow(long incomingWindow) { this.incomingWindow = incomingWindow; }
	public long getOutgoingWindow() { return outgoingWindow; }
	public void setOutgoingWindow(long outgoingWindow) { this.outgoingWindow = outgoingWindow; }
	public long getHandleMax() { return handleMax; }
	public void setHandleMax(long handleMax) { this.handleMax = handleMax; }
	public long getNextIncomingId() { return nextIncomingId; }
	public void setNextIncomingId(long nextIncomingId) { this.nextIncomingId = nextIncomingId; }
	public long getNextOutgoingId() { return nextOutgoingId; }
	public long getRemoteIncomingWindow() { return remoteIncomingWindow; }
	public void setRemoteIncomingWindow(long remoteIncomingWindow) { this.remoteIncomingWindow = remoteIncomingWindow; }
	public void setRemoteOutgoingWindow(long remoteOutgoingWindow) { this.remoteOutgoingWindow = remoteOutgoingWindow; }

	/**
	 * A transfer sent takes the next outgoing transfer id and one place of the peer's incoming
	 * window.
	 */
	public void onTransferSent() {
		nextOutgoingId++;
		remoteIncomingWindow--;
	}

	/**
	 * A transfer received advances the expected incoming id and uses one place of our incoming
	 * window and of the peer's outgoing window.
	 */
	public void onTransferReceived() {
		nextIncomingId++;
		incomingWindow--;
		remoteOutgoingWindow--;
	}

	public int getLinkCount() { return links.size(); }
	public AmqpLink getLink(int index) { return links.get(index); }
	public void addLink(AmqpLink link) { links.add(link); }
	public void removeLink(AmqpLink link) { links.remove(link); }

	public AmqpLink getLinkByRemoteHandle(long handle) {
		for (AmqpLink link : links)
			if (link.getRemoteHandle() == handle)
				return link;
		return null;
	}

	/**
	 * Gives an outgoing delivery the session's next delivery id and keeps it until its
	 * disposition.
	 */
	public void addDelivery(TypedValue delivery) {
		delivery.setDeliveryId(nextDeliveryId);
		deliveries.put(nextDeliveryId, delivery);
		nextDeliveryId = (nextDeliveryId + 1) & 0xFFFFFFFFL;
	}

	public TypedValue getDelivery(long deliveryId) { return deliveries.get(deliveryId); }
	public void removeDelivery(long deliveryId) { deliveries.remove(deliveryId); }
}
