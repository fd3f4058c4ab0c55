package JalraTor;

import java.io.ByteArrayOutputStream;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

/**
 * One QUIC stream (RFC 9000, sections 2 to 4). Bit 0 of the id is the initiator (0 client), bit 1
 * the direction (1 unidirectional). Written data is kept until the peer acknowledges it and is
 * cut into STREAM frames as packets have room; received data is handed on in order.
 * getState has bit 0 set once the sending side is done (its FIN acknowledged, or it was reset or
 * never existed) and bit 1 once the receiving side is, so 3 means closed.
 */
class QuicStream {
	private static final int SEND_BUFFER_SIZE = 1048576;
	private static final int MAX_FRAME_HEADER = 25;
	/**
	 * The initial_max_stream_data that TransportParameters advertises for the streams.
	 */
	private static final long INITIAL_RECEIVE_WINDOW = 524288L;

	private final QuicConnection connection;
	private final long id;
	private final FlowControlledStream flowController;
	private int state = 0;

	private byte[] sendData = new byte[0];
	private long sendBase = 0L;
	private int sendLength = 0;
	private long sentOffset = 0L;
	private boolean finWritten = false;
	private boolean finSent = false;
	private boolean finAcked = false;
	private final TreeMap<Long, Long> ackedRanges = new TreeMap<Long, Long>();
	private final Vector lostFrames = new Vector();
	private int lastWriteLength = 0;
	private boolean reset = false;
	private final Vector queuedFrames = new Vector();

	private final TreeMap<Long, byte[]> receivedChunks = new TreeMap<Long, byte[]>();
	private long readOffset = 0L;
	private long finalSize = -1L;

	public QuicStream(QuicConnection connection, long id) {
		this.connection = connection;
		this.id = id;
		TransportParameters peer = connection.getPeerParams();
		boolean local = ((id & 1) == 0) == connection.isClient();
		long sendWindow = 0L;
		if (peer != null) {
			if ((id & 2) != 0) {
				sendWindow = peer.initialMaxStreamDataUni;
			} else {
				sendWindow = local ? peer.initialMaxStreamDataBidiRemote : peer.initialMaxStreamDataBidiLocal;
			}
		}
		long window = connection.getMaxConnectionWindow();
		this.flowController = new FlowControlledStream(connection, id, Math.min(INITIAL_RECEIVE_WINDOW, window), window, sendWindow);
		if ((id & 2) != 0) {
			state = local ? 2 : 1;
		}
	}

	public long getId() {
		return id;
	}

	public FlowControlledStream getFlowController() {
		return flowController;
	}

	public int getState() {
		return state;
	}

	public boolean isReset() {
		return reset;
	}

	/**
	 * A stream whose sending side is still open can be reset.
	 */
	public boolean canReset() {
		return !reset && (state & 1) == 0;
	}

	/**
	 * Abandons the data not yet acknowledged and queues a RESET_STREAM frame with the error code.
	 */
	public void resetWithError(long errorCode) {
		if (!canReset()) {
			return;
		}
		queuedFrames.add(new ResetStreamFrame(id, errorCode, sentOffset));
		abandonSending();
	}

	private void abandonSending() {
		reset = true;
		sendLength = 0;
		lostFrames.clear();
		state |= 1;
	}

	/**
	 * The frames queued by a reset, handed out once.
	 */
	public Vector getQueuedFrames() {
		Vector frames = new Vector(queuedFrames);
		queuedFrames.clear();
		return frames;
	}

	public boolean isWritable() {
		return !reset && sendLength < SEND_BUFFER_SIZE;
	}

	/**
	 * Takes as much of the data as the send buffer has room for (see getLastWriteLength); the FIN
	 * is taken only with the last byte. A full buffer throws error 135.
	 */
	public void write(byte[] data, int offset, int length, boolean fin) {
		lastWriteLength = 0;
		if (reset) {
			throw new ProtocolException(202, "The stream " + id + " has been reset.");
		}
		if (finWritten) {
			throw new ProtocolException(202, "The stream " + id + " has been finished.");
		}
		int room = SEND_BUFFER_SIZE - sendLength;
		if (room <= 0 && length > 0) {
			throw new ProtocolException(135, "The send buffer of stream " + id + " is full.");
		}
		int count = Math.min(room, length);
		if (sendLength + count > sendData.length) {
			byte[] grown = new byte[Math.min(SEND_BUFFER_SIZE, Math.max(sendData.length * 2, sendLength + count))];
			System.arraycopy(sendData, 0, grown, 0, sendLength);
			sendData = grown;
		}
		System.arraycopy(data, offset, sendData, sendLength, count);
		sendLength += count;
		lastWriteLength = count;
		if (fin && count == length) {
			finWritten = true;
		}
	}

	public int getLastWriteLength() {
		return lastWriteLength;
	}

	/**
	 * True while written data or the FIN waits to be acknowledged.
	 */
	public boolean hasPendingData() {
		return !reset && (sendLength > 0 || (finWritten && (state & 1) == 0));
	}

	public boolean hasDataToSend() {
		return !reset && (!lostFrames.isEmpty() || sentOffset < sendBase + sendLength || (finWritten && !finSent));
	}

	/**
	 * The next STREAM frame that fits in maxSize bytes: a lost one first, then new data within the
	 * flow control window. Returns null when there is nothing to send.
	 */
	public StreamFrame nextStreamFrame(int maxSize) {
		if (reset) {
			return null;
		}
		int room = maxSize - MAX_FRAME_HEADER;
		while (!lostFrames.isEmpty()) {
			StreamFrame lost = (StreamFrame) lostFrames.remove(0);
			if (isAcked(lost.offset, lost.data.length)) {
				continue;
			}
			if (lost.data.length <= room) {
				return new StreamFrame(id, lost.offset, lost.data.length, lost.data, lost.isFinished());
			}
			if (room <= 0) {
				lostFrames.add(0, lost);
				return null;
			}
			byte[] head = new byte[room];
			byte[] tail = new byte[lost.data.length - room];
			System.arraycopy(lost.data, 0, head, 0, room);
			System.arraycopy(lost.data, room, tail, 0, tail.length);
			lostFrames.add(0, new StreamFrame(id, lost.offset + room, tail.length, tail, lost.isFinished()));
			return new StreamFrame(id, lost.offset, room, head, false);
		}
		long unsent = sendBase + sendLength - sentOffset;
		int count = (int) Math.min(Math.min(unsent, Math.max(room, 0)), flowController.getAvailableSendWindow());
		boolean fin = finWritten && sentOffset + count == sendBase + sendLength;
		if (count <= 0 && !(fin && !finSent)) {
			return null;
		}
		byte[] data = new byte[count];
		System.arraycopy(sendData, (int) (sentOffset - sendBase), data, 0, count);
		StreamFrame frame = new StreamFrame(id, sentOffset, count, data, fin);
		sentOffset += count;
		flowController.addBytesSent(count);
		if (fin) {
			finSent = true;
		}
		return frame;
	}

	private boolean isAcked(long offset, int length) {
		Map.Entry<Long, Long> range = ackedRanges.floorEntry(offset);
		return offset + length <= sendBase || (range != null && range.getValue() >= offset + length);
	}

	/**
	 * Records the acknowledged range and frees the data that is acknowledged from the start.
	 */
	public void onFrameAcked(StreamFrame frame) {
		if (frame.isFinished()) {
			finAcked = true;
		}
		long start = Math.max(frame.offset, sendBase);
		long end = frame.offset + frame.data.length;
		if (end <= sendBase) {
			finishSendingIfDone();
			return;
		}
		Map.Entry<Long, Long> before = ackedRanges.floorEntry(start);
		if (before != null && before.getValue() >= start) {
			start = before.getKey();
			end = Math.max(end, before.getValue());
		}
		Map.Entry<Long, Long> next = ackedRanges.ceilingEntry(start);
		while (next != null && next.getKey() <= end) {
			end = Math.max(end, next.getValue());
			ackedRanges.remove(next.getKey());
			next = ackedRanges.ceilingEntry(start);
		}
		ackedRanges.put(start, end);

		Map.Entry<Long, Long> first = ackedRanges.firstEntry();
		if (first.getKey() <= sendBase && first.getValue() > sendBase) {
			int freed = (int) Math.min(first.getValue() - sendBase, sendLength);
			System.arraycopy(sendData, freed, sendData, 0, sendLength - freed);
			sendLength -= freed;
			sendBase += freed;
			ackedRanges.remove(first.getKey());
		}
		finishSendingIfDone();
	}

	private void finishSendingIfDone() {
		if (finAcked && sendLength == 0) {
			state |= 1;
		}
	}

	public void onFrameLost(StreamFrame frame) {
		if (!reset && !(isAcked(frame.offset, frame.data.length) && !frame.isFinished())) {
			lostFrames.add(frame);
		}
	}

	/**
	 * Keeps the frame's data and returns the bytes that now follow on from what was handed on
	 * before, or null when there are none yet.
	 */
	public byte[] onStreamFrame(StreamFrame frame) {
		if (frame.isFinished()) {
			finalSize = frame.offset + frame.data.length;
		}
		if (frame.offset + frame.data.length > readOffset) {
			byte[] kept = receivedChunks.get(frame.offset);
			if (kept == null || kept.length < frame.data.length) {
				receivedChunks.put(frame.offset, frame.data);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		while (!receivedChunks.isEmpty() && receivedChunks.firstKey() <= readOffset) {
			Map.Entry<Long, byte[]> first = receivedChunks.pollFirstEntry();
			long end = first.getKey() + first.getValue().length;
			if (end > readOffset) {
				int skip = (int) (readOffset - first.getKey());
				out.write(first.getValue(), skip, first.getValue().length - skip);
				readOffset = end;
			}
		}
		if (finalSize >= 0 && readOffset >= finalSize) {
			state |= 2;
		}
		return out.size() == 0 ? null : out.toByteArray();
	}

	/**
	 * The peer abandoned its sending side: what it sent is dropped and the receiving side ends.
	 */
	public void onResetStream(ResetStreamFrame frame) {
		receivedChunks.clear();
		finalSize = frame.finalSize;
		state |= 2;
	}

	/**
	 * The peer wants no more data: what was written is dropped and nothing more is sent.
	 */
	public void onStopSending(StopSendingFrame frame) {
		if (canReset()) {
			abandonSending();
		}
	}
}
