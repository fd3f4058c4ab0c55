package JalraTor;

import java.util.Vector;

/**
 * QUIC loss detection (RFC 9002, section 6) over the three packet number spaces: 0 Initial,
 * 1 Handshake, 2 application data. It numbers the packets sent, keeps them until they are
 * acknowledged, declared lost or discarded, and runs one timer: lossTime, the time at which a
 * packet is declared lost or, when none waits for that, the probe timeout.
 */
class LossDetector {
	private static final int PACKET_THRESHOLD = 3;
	private static final long GRANULARITY = 1L;

	public long initialPacketNumber = 0L;
	public long handshakePacketNumber = 0L;
	public long appPacketNumber = 0L;

	/**
	 * When onLossTimeout is due, or 0 when no timer runs.
	 */
	public long lossTime = 0L;

	private QuicConnection connection;
	private Vector[] sentPackets = { new Vector(), new Vector(), new Vector() };
	private long[] largestAcked = { -1L, -1L, -1L };
	private long[] spaceLossTime = { 0L, 0L, 0L };
	private int ptoCount = 0;

	public LossDetector(QuicConnection connection) {
		this.connection = connection;
	}

	public void onPacketSent(QuicPacket packet) {
		int level = packet.getSize();
		if (level < 0 || level > 2 || packet.getItemCount() == 0) {
			return;
		}
		sentPackets[level].add(new SourceSnapshot(packet, System.currentTimeMillis()));
		setLossTimer();
	}

	public void onAckReceived(int level, AckFrame ack, long now) {
		long largest = ack.getLargestAcked();
		largestAcked[level] = Math.max(largestAcked[level], largest);

		Vector acked = new Vector();
		SourceSnapshot largestNewlyAcked = null;
		boolean ackEliciting = false;
		Vector sent = sentPackets[level];
		for (int i = sent.size() - 1; i >= 0; i--) {
			SourceSnapshot packet = (SourceSnapshot) sent.elementAt(i);
			if (isAcked(ack.ackRanges, packet.sourceLength)) {
				sent.removeElementAt(i);
				acked.insertElementAt(packet, 0);
				ackEliciting |= packet.flaggedItems;
				if (packet.sourceLength == largest) {
					largestNewlyAcked = packet;
				}
			}
		}
		if (acked.isEmpty()) {
			return;
		}

		if (largestNewlyAcked != null && ackEliciting) {
			long ackDelay = 0L;
			if (level == 2 && connection.getPeerParams() != null) {
				ackDelay = Math.min(AckFrame.fromMicros(ack.ackDelay, connection.getPeerParams().ackDelayExponent),
						connection.getPeerParams().maxAckDelay);
			}
			connection.getRttEstimator().update(now - largestNewlyAcked.position, ackDelay, now);
			if (connection.isRttLogging()) {
				connection.logDebug("[RTT] sample " + (now - largestNewlyAcked.position) + " ms, smoothed "
						+ connection.getRttEstimator().getRoundTripTime() + " ms");
			}
		}

		Vector lost = detectLostPackets(level, now);
		if (!lost.isEmpty()) {
			connection.onPacketsLost(lost);
		}
		connection.onPacketsAcked(acked);

		ptoCount = 0;
		setLossTimer();
	}

	private static boolean isAcked(long[] ackRanges, long packetNumber) {
		for (int i = 0; i + 1 < ackRanges.length; i += 2) {
			if (packetNumber >= ackRanges[i] && packetNumber <= ackRanges[i + 1]) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Takes out the packets sent before the largest acknowledged one that are three packets or
	 * 9/8 of a round trip older than it, and sets when the others would turn lost. Of those taken
	 * out, only ack-eliciting ones count as lost; packets of ACK frames alone are just dropped.
	 */
	private Vector detectLostPackets(int level, long now) {
		Vector lost = new Vector();
		spaceLossTime[level] = 0L;
		long lossDelay = Math.max(connection.getRttEstimator().getRoundTripTime() * 9L / 8L, GRANULARITY);
		long lostSendTime = now - lossDelay;
		Vector sent = sentPackets[level];
		for (int i = 0; i < sent.size(); i++) {
			SourceSnapshot packet = (SourceSnapshot) sent.elementAt(i);
			if (packet.sourceLength > largestAcked[level]) {
				continue;
			}
			if (packet.position <= lostSendTime || largestAcked[level] - packet.sourceLength >= PACKET_THRESHOLD) {
				sent.removeElementAt(i--);
				if (packet.flaggedItems) {
					lost.add(packet);
				}
			} else {
				long time = packet.position + lossDelay;
				if (spaceLossTime[level] == 0L || time < spaceLossTime[level]) {
					spaceLossTime[level] = time;
				}
			}
		}
		if (!lost.isEmpty() && connection.isLossLogging()) {
			connection.logDebug("[LOSS] " + lost.size() + " packet(s) lost at level " + level);
		}
		return lost;
	}

	/**
	 * Declares the packets of the earliest loss time lost or, when no loss time is set, asks for a
	 * probe in the space whose probe timeout ran out.
	 */
	public void onLossTimeout() {
		long now = System.currentTimeMillis();
		int level = earliestLossTimeLevel();
		if (level >= 0) {
			Vector lost = detectLostPackets(level, now);
			if (!lost.isEmpty()) {
				connection.onPacketsLost(lost);
			}
		} else {
			level = probeLevel();
			if (level >= 0) {
				ptoCount++;
				connection.requestProbe(level, true);
			}
		}
		setLossTimer();
	}

	private int earliestLossTimeLevel() {
		int level = -1;
		for (int i = 0; i < 3; i++) {
			if (spaceLossTime[i] > 0L && (level < 0 || spaceLossTime[i] < spaceLossTime[level])) {
				level = i;
			}
		}
		return level;
	}

	private long lastAckElicitingTime(int level) {
		Vector sent = sentPackets[level];
		for (int i = sent.size() - 1; i >= 0; i--) {
			SourceSnapshot packet = (SourceSnapshot) sent.elementAt(i);
			if (packet.flaggedItems) {
				return packet.position;
			}
		}
		return 0L;
	}

	/**
	 * The space whose probe timeout comes first; the application space only once the handshake
	 * is confirmed.
	 */
	private int probeLevel() {
		int level = -1;
		long first = 0L;
		for (int i = 0; i < 3; i++) {
			if (i == 2 && !connection.isHandshakeConfirmed()) {
				continue;
			}
			long time = lastAckElicitingTime(i);
			if (time > 0L && (level < 0 || time < first)) {
				level = i;
				first = time;
			}
		}
		return level;
	}

	private void setLossTimer() {
		int level = earliestLossTimeLevel();
		if (level >= 0) {
			lossTime = spaceLossTime[level];
			return;
		}
		level = probeLevel();
		if (level < 0) {
			lossTime = 0L;
			return;
		}
		long maxAckDelay = (level == 2 && connection.getPeerParams() != null) ? connection.getPeerParams().maxAckDelay : 0L;
		long timeout = connection.getRttEstimator().getProbeTimeout(maxAckDelay) << Math.min(ptoCount, 16);
		lossTime = lastAckElicitingTime(level) + timeout;
	}

	/**
	 * The first ack-eliciting packet of the level still waiting for an acknowledgement, or null.
	 */
	public SourceSnapshot getOldestUnacked(int level) {
		Vector sent = sentPackets[level];
		for (int i = 0; i < sent.size(); i++) {
			SourceSnapshot packet = (SourceSnapshot) sent.elementAt(i);
			if (packet.flaggedItems) {
				return packet;
			}
		}
		return null;
	}

	/**
	 * Takes out the application packets that carry data of the stream, which the peer asked to
	 * stop sending, so they are neither waited for nor resent.
	 */
	public Vector removeStreamPackets(long streamId) {
		Vector removed = new Vector();
		Vector sent = sentPackets[2];
		for (int i = 0; i < sent.size(); i++) {
			SourceSnapshot packet = (SourceSnapshot) sent.elementAt(i);
			Vector items = packet.getSource().getItems();
			for (int j = 0; items != null && j < items.size(); j++) {
				if (items.elementAt(j) instanceof StreamFrame && ((StreamFrame) items.elementAt(j)).streamId == streamId) {
					sent.removeElementAt(i--);
					removed.add(packet);
					break;
				}
			}
		}
		setLossTimer();
		return removed;
	}

	/**
	 * Drops every packet of a level whose keys are discarded, and returns them.
	 */
	public Vector discardLevel(int level) {
		Vector dropped = sentPackets[level];
		sentPackets[level] = new Vector();
		spaceLossTime[level] = 0L;
		ptoCount = 0;
		setLossTimer();
		return dropped;
	}
}
