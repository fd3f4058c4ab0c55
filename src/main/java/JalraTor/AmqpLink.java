package JalraTor;

/**
 * An AMQP link: its name, local and remote handle, role (0 sender, 1 receiver), the state of its
 * ATTACH/DETACH exchange (1 attaching, 3 attached, 4 detaching, 6 detached), its source and target,
 * settle modes, and the flow state of credit, delivery count and drain. The default link settings
 * of a connection are an AmqpLink too, copied into each new link.
 */
class AmqpLink {

	private String name = "";
	private int channel = 0;
	private long handle = 0;
	private long remoteHandle = -1;
	private int role = 0;
	private int state = 0;
	private AmqpSession session = null;
	private String sourceAddress = "";
	private String targetAddress = "";
	private int terminusDurability = 0;
	private int senderSettleMode;
	private int receiverSettleMode;
	private long credit;
	private long defaultCredit;
	private long creditThreshold;
	private long maxMessageSize;
	private long deliveryCount = 0;
	private long available = 0;
	private boolean drain = false;
	private int receiveMode = 0;
	private TypedValue pendingDelivery = null;
	private boolean blocked = true;

	public AmqpLink() {
		reset();
	}

	/**
	 * Back to the default settle modes (mixed and first), credit and message size.
	 */
	public void reset() {
		senderSettleMode = 2;
		receiverSettleMode = 0;
		credit = 100;
		defaultCredit = credit;
		creditThreshold = 0;
		maxMessageSize = 0x7FFFFFFFL;
	}

	public void copySettings(AmqpLink settings) {
		senderSettleMode = settings.senderSettleMode;
		receiverSettleMode = settings.receiverSettleMode;
		credit = settings.credit;
		defaultCredit = settings.credit;
		creditThreshold = settings.creditThreshold;
		maxMessageSize = settings.maxMessageSize;
	}

	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public void setChannel(int channel) { this.channel = channel; }
	public long getHandle() { return handle; }
	public void setHandle(long handle) { this.handle = handle; }
	public long getRemoteHandle() { return remoteHandle; }
	public void setRemoteHandle(long remoteHandle) { this.remoteHandle = remoteHandle; }
	public int getRole() { return role; }
	public void setRole(int role) { this.role = role; }
	public int getState() { return state; }
	public void setState(int state) { this.state = state; }
	public AmqpSession getSession() { return session; }
	public void setSession(AmqpSession session) { this.session = session; }
	public String getSourceAddress() { return sourceAddress; }
	public void setSourceAddress(String sourceAddress) { this.sourceAddress = sourceAddress; }
	public String getTargetAddress() { return targetAddress; }
	public void setTargetAddress(String targetAddress) { this.targetAddress = targetAddress; }
	public int getTerminusDurability() { return terminusDurability; }
	public void setTerminusDurability(int terminusDurability) { this.terminusDurability = terminusDurability; }
	public int getSenderSettleMode() { return senderSettleMode; }
	public void setSenderSettleMode(int senderSettleMode) { this.senderSettleMode = senderSettleMode; }
	public int getReceiverSettleMode() { return receiverSettleMode; }
	public void setReceiverSettleMode(int receiverSettleMode) { this.receiverSettleMode = receiverSettleMode; }
	public long getCredit() { return credit; }
	public void setCredit(long credit) { this.credit = credit; }
	public long getDefaultCredit() { return defaultCredit; }
	public long getCreditThreshold() { return creditThreshold; }
	public void setCreditThreshold(long creditThreshold) { this.creditThreshold = creditThreshold; }
	public long getMaxMessageSize() { return maxMessageSize; }
	public void setMaxMessageSize(long maxMessageSize) { this.maxMessageSize = maxMessageSize; }
	public long getDeliveryCount() { return deliveryCount; }
	public void setDeliveryCount(long deliveryCount) { this.deliveryCount = deliveryCount; }
	public void setAvailable(long available) { this.available = available; }
	public boolean isDrain() { return drain; }
	public void setDrain(boolean drain) { this.drain = drain; }
	public int getReceiveMode() { return receiveMode; }
	public void setReceiveMode(int receiveMode) { this.receiveMode = receiveMode; }
	public TypedValue getPendingDelivery() { return pendingDelivery; }
	public void setPendingDelivery(TypedValue pendingDelivery) { this.pendingDelivery = pendingDelivery; }

	/**
	 * A sender's delivery count at attach time.
	 */
	public long getInitialDeliveryCount() {
		return deliveryCount;
	}

	/**
	 * A new delivery may start while the link has credit and the peer's session window is open.
	 */
	public boolean canSend() {
		return credit > 0 && session != null && session.getRemoteIncomingWindow() > 0;
	}

	/**
	 * A delivery whose first transfer is out may go on without credit, as long as the session
	 * window is open.
	 */
	public boolean canSendWithoutCredit() {
		return pendingDelivery != null && pendingDelivery.getOffset() > 0 && session != null
				&& session.getRemoteIncomingWindow() > 0;
	}

	public String getBlockedReason() {
		if (session != null && session.getRemoteIncomingWindow() <= 0)
			return "Outgoing window for session '" + session.getName() + "' has been consumed.";
		if (credit <= 0)
			return "All credit for link '" + name + "' has been consumed.";
		return "";
	}

	/**
	 * True once when an attached sender link with no delivery in progress can send again after it
	 * could not; the event that asks is passed for the caller's sake only.
	 */
	public boolean checkReadyToSend(int event) {
		boolean ready = role == 0 && state == 3 && pendingDelivery == null && canSend();
		boolean becameReady = ready && blocked;
		blocked = !ready;
		return becameReady;
	}

	/**
	 * A whole delivery sent or received counts once against the credit.
	 */
	public void countSentDelivery() {
		deliveryCount++;
		credit--;
	}

	public void countReceivedDelivery() {
		deliveryCount++;
		credit--;
	}
}
