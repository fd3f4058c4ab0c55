/*
 * Drives an HTTP/3 client session over a QUIC transport for a RestClient. open() sets up the local
 * control, encoder and decoder streams, and requests then go out through openRequestStream,
 * sendHeaders and sendBody. Incoming bytes arrive through the BlockStore callbacks, chiefly
 * writeBlock, which buffers them per stream and identifies peer unidirectional streams by their
 * first byte. It routes QPACK stream data to the codec and frames to handleFrame, which decodes
 * headers and data and passes them to the RestClient through onMessage. Stream ids, per-stream
 * buffers and the QPACK codec are shared state that reset() clears before each open.
 */
package JalraTor;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

public class Http3Connection implements BlockStore
{

	/**
	 * Owner of this connection: it supplies the settings and receives the decoded messages and log
	 * output. release() sets it to null.
	 */
	private RestClient context = null;

	/**
	 * QUIC transport created in initialize() with this object as its callback target; sends and
	 * stream opens go through it.
	 */
	private CallbackForwarder transport = null;

	/**
	 * QPACK state, replaced with a new codec on every reset() so table state from an earlier
	 * connection does not carry over.
	 */
	private QpackCodec qpack = null;

	/**
	 * These stream ids stay -1 until our side opens the stream or writeBlock recognises the peer's
	 * stream; describeStream and writeBlock compare incoming ids against them.
	 */
	private long ourControlStreamId = -1;

	private long peerControlStreamId = -1;

	private long ourEncoderStreamId = -1;

	private long peerEncoderStreamId = -1;

	private long ourDecoderStreamId = -1;

	private long peerDecoderStreamId = -1;

	/**
	 * Maps a peer push stream id to the push id read after its type byte.
	 */
	private Hashtable pushStreams = new Hashtable();

	/**
	 * Defaults to Integer.MAX_VALUE; open() sends it as the push id of a MAX_PUSH_ID frame when it
	 * is positive.
	 */
	private long maxFieldSectionSize = Integer.MAX_VALUE;

	/**
	 * Local QPACK limits, advertised in the SETTINGS frame and applied to the codec at the end of
	 * open().
	 */
	private long qpackMaxTableCapacity = 1048576;

	private long qpackMaxBlockedStreams = 10;

	private long goawayId = -1;

	/**
	 * Receives the field lines decoded from the most recent push-promise frame; it is cleared
	 * before each decode.
	 */
	private Vector pendingFrames = new Vector();

	/**
	 * Bytes received per stream but not yet consumed as a whole frame; an entry exists once a
	 * stream's first data has been handled.
	 */
	private Hashtable streamBuffers = new Hashtable();

	/**
	 * Ids of the request streams we opened, stored as both key and value; only these, the peer
	 * control stream and push streams have their bytes parsed as frames.
	 */
	private Hashtable requestStreams = new Hashtable();

	/**
	 * Content-Length of the last response headers, -1 if none was seen; shouldFinishStream
	 * compares it with the RestClient's received byte count.
	 */
	private long contentLength = -1;

	/**
	 * Gates transport logging: reset() passes the RestClient's log level to the transport only
	 * when this is true, and 0 otherwise.
	 */
	private boolean enabled = false;

	public Http3Connection(RestClient context)
	{
		this.context = context;
		// initialize() reads the transport config from context, so context must be set first.
		initialize();
	}

	public long getMaxFieldSectionSize()
	{
		return this.maxFieldSectionSize;
	}

	public boolean isEnabled()
	{
		return enabled;
	}

	public void setEnabled(boolean value)
	{
		this.enabled = value;
	}

	public String getRemoteAddress()
	{
		return this.transport.getRemoteHost();
	}

	public boolean isConnected()
	{
		return this.transport.openSocket();
	}

	public void setConnected(boolean value)
	{
		// true runs a full open(), which resets all stream state first; false only closes the
		// transport and leaves the maps as they are until the next open.
		if (value)
		{
			open();
		}
		else
		{
			close2();
		}
	}

	public void open()
	{
		// Clears state from any earlier connection before the transport reconnects, so old stream
		// ids cannot match new streams.
		reset();

		this.transport.applyConfigProperty("ConnectionTimeout=" + this.context.getConnectionTimeout());
		this.transport.localParams = this.context.getConnectionOptions();

		this.transport.connect(this.context.getRemoteHost(), this.context.getRemotePort());

		this.ourControlStreamId = this.transport.openUnidirectionalStream();

		// open our control stream to send settings frame, max push id frame, if the max field section size >0, send max push id frame
		Vector frames = new Vector();
		// SETTINGS and the optional MAX_PUSH_ID are sent together as the control stream's first
		// data.
		SettingsFrame settings = new SettingsFrame();
		settings.setMaxTableCapacity(this.qpackMaxTableCapacity);
		settings.setBlockedStreams(this.qpackMaxBlockedStreams);

		frames.add(settings);

		// Always true with the default Integer.MAX_VALUE; only a value of 0 or less leaves the
		// frame out.
		if (this.getMaxFieldSectionSize() > 0)
		{
			MaxPushIdFrame mpif = new MaxPushIdFrame();
			mpif.setPushId(this.getMaxFieldSectionSize());
			frames.add(mpif);
		}

		// frameType 0 makes sendFrames write a leading 0 varint, the same stream type value
		// writeBlock treats as a control stream on receipt, followed by the frames; the stream is
		// not finished.
		this.sendFrames(this.ourControlStreamId, frames, 0, false);

		// open our encoder stream
		this.ourEncoderStreamId = this.transport.openUnidirectionalStream();
		// The single type byte 0x02, and 0x03 for the decoder stream below, matches the values
		// writeBlock uses to recognise the peer's encoder and decoder streams.
		this.transport.writeStream(this.ourEncoderStreamId, new byte[] { 0x02 }, 0, 1);

		// open our decoder stream
		this.ourDecoderStreamId = this.transport.openUnidirectionalStream();
		this.transport.writeStream(this.ourDecoderStreamId, new byte[] { 0x03 }, 0, 1);

		this.log(3, "Open Our Encoder Stream(id=" + this.ourEncoderStreamId + ")", "Info");
		this.log(3, "Open Our Decoder Stream(id=" + this.ourDecoderStreamId + ")", "Info");

		// true marks these as our own limits; handleFrame later applies the peer's SETTINGS with
		// false.
		this.qpack.applySettings(true, this.qpackMaxTableCapacity, this.qpackMaxBlockedStreams);
	}

	public void close2()
	{
		this.transport.close();
	}

	public void flush()
	{
		this.transport.flush();
	}

	public String getHeaderText(PropertyReader reader) throws ProtocolException
	{
		return this.transport.processConfig(reader);
	}

	/// <summary>
	/// Build request headers using given method, path and scheme information from http request headers string. The http 1.1 "Host" and "Connection" headers will be ignored
	/// </summary>
	public Vector buildRequestHeaders(String scheme, String method, String path)
	{
		// The result is a flat list alternating name and value, with the four pseudo-headers
		// first, because HTTP/3 requires them ahead of regular fields.
		Vector headers = new Vector();

		// initialize the header.
		headers.add(":method");
		headers.add(method.toUpperCase());
		headers.add(":scheme");
		headers.add(scheme);
		headers.add(":path");
		headers.add(path);
		headers.add(":authority");
		// :authority is built as host:port from the URL, for example host:443.
		headers.add(this.context.getUrlHost() + ":" + this.context.getUrlPort());

		String[] headerLines = ByteUtil.split(this.context.getRequestHeaders(method, false), "\r\n");
		for (int i = 0; i < headerLines.length; i++)
		{
			String line = headerLines[i];

			int pos = line.indexOf(":");
			if (pos >= 0)
			{
				String key = line.substring(0, pos).trim();
				String value = line.substring(pos + 1).trim();

				// ignore the Connection, Host http 1.1 headers
				if (!key.equalsIgnoreCase("Host") && !key.equalsIgnoreCase("Connection"))
				{
					// Names keep the case they have in the header text.
					headers.add(key);
					headers.add(value);
				}
			}
		}

		return headers;
	}

	public long openRequestStream()
	{
		// Registering the id lets writeBlock parse the response frames on this stream and lets
		// describeStream name it.
		long streamId = this.transport.openBidirectionalStream();
		MapUtil.put(this.requestStreams, streamId, streamId);

		return streamId;
	}

	public void sendHeaders(long streamId, Vector headers, boolean blndone)
	{
		// QPACK writes the field section and any encoder-stream instructions into separate
		// buffers.
		PacketBuffer3 fieldSectionBuffer = new PacketBuffer3();
		PacketBuffer3 encoderStreamBuffer = new PacketBuffer3();
		this.qpack.encodeHeaders(headers, encoderStreamBuffer, fieldSectionBuffer);

		// send the encoder stream data
		if (encoderStreamBuffer.getLength() > 0)
		{
			// Encoder instructions go out on our encoder stream before the HEADERS frame that may
			// refer to them.
			this.transport.writeStream(this.ourEncoderStreamId, encoderStreamBuffer.toArray(), 0, encoderStreamBuffer.getLength());
		}

		Http3Headers frameHeaders = new Http3Headers();
		frameHeaders.setBuffer(fieldSectionBuffer.toArray());

		this.log(3, "==> stream id: " + streamId + ", frame: " + frameHeaders.toString(), "Frame");

		VarIntBuffer buffer = new VarIntBuffer();
		frameHeaders.writeTo(buffer);
		// When blndone is set, the request stream is finished right after the HEADERS frame, so no
		// body can follow.
		this.transport.writeStreamWithFin(streamId, buffer.getBuffer(), 0, buffer.getLength(), blndone);
	}

	/**
	 * Sends the body as DATA frames of up to 5 MiB each. The stream is finished after the end of
	 * the body when blndone is set.
	 */
	public void sendBody(long streamId, InputStream dataStream, boolean blndone)
	{
		try
		{
			this.context.logMessage("Sending Body", "Info");

			byte[] readBuffer = null;
			int bytesRead = 0;
			// 5 * 1024 * 1024 = 5,242,880 bytes. Each read produces one DATA frame of at most that
			// size, so the number of frames depends on how much each read returns.
			readBuffer = new byte[5 * 1024 * 1024];

			// A read returning 0 or -1 ends the loop.
			while ((bytesRead = dataStream.read(readBuffer, 0, readBuffer.length)) > 0)
			{
				if (this.context.getLogLevel() >= 3)
				{
					this.context.logData(ByteUtil.asString(ByteUtil.formatHex(8, readBuffer, 0, bytesRead, true)), "RequestBody");
				}

				Http3Data frameData = new Http3Data();
				// A full read hands over the buffer itself; a partial read is copied to exactly
				// bytesRead bytes so the frame carries no stale tail.
				frameData.setPayload(bytesRead == readBuffer.length ? readBuffer : ByteUtil.copy(readBuffer, 0, bytesRead));
				// frameType -1 writes no prefix and leaves the stream open.
				this.sendFrame(streamId, frameData, -1, false);
			}

			if (blndone)
			{
				// After all DATA frames, the stream is finished with an empty write carrying fin.
				this.transport.writeStreamSync(streamId, new byte[0], 0, 0, true);
			}
		}
		catch (java.lang.Exception ex)
		{
			// Any failure, including one from the transport, is rethrown as a ProtocolException
			// with code 151.
			String errorMessage = "Failed to send body: " + ProtocolException.describe(ex);
			throw new ProtocolException(ex, 151, errorMessage);
		}
		finally
		{
			// The input stream is closed only when this call also finished the request; otherwise
			// the caller still holds it open. Errors on close are ignored.
			if (blndone)
			{
				try
				{
					dataStream.close();
				}
				catch (IOException ex)
				{
				}
			}
			this.context.logMessage("Finished sending body", "Info");
		}
	}

	public void resetStream(long lngStreamId)
	{
		// Removing the id afterwards means any later data on this stream is logged as coming from
		// an unknown stream instead of being parsed.
		this.transport.resetStream(lngStreamId, 256L);
		this.requestStreams.remove(lngStreamId);
	}

	public void initialize()
	{
		// Passing this registers the BlockStore callbacks that deliver received stream data and
		// events.
		this.transport = new CallbackForwarder(this, this.context.getTransportConfig());
		this.transport.applyConfigProperty("KeepAlive=true");
		this.transport.setAlpn("h3");
		this.transport.applyConfigProperty("MaxCloseDelay=0");

		// reset() calls the transport's setLogLevel, so the transport must be created first.
		reset();
	}

	public void release()
	{
		this.context = null;
	}

	private void reset()
	{
		this.qpack = new QpackCodec(this);
		this.transport.setLogLevel(this.enabled ? context.getLogLevel() : 0);

		this.ourControlStreamId = -1;
		this.peerControlStreamId = -1;
		this.ourEncoderStreamId = -1;
		this.peerEncoderStreamId = -1;
		this.ourDecoderStreamId = -1;
		this.peerDecoderStreamId = -1;
		// The per-stream maps are emptied so ids from the old connection are no longer recognised
		// by writeBlock or describeStream.
		this.pushStreams.clear();
		this.streamBuffers.clear();
		this.requestStreams.clear();
		this.contentLength = -1;
	}

	private void sendFrames(long streamId, Vector frames, int frameType, boolean blndone)
	{
		// All frames are serialised into one buffer and sent in a single transport write, so they
		// reach the stream in list order. A frameType of 0 or more is written first as a varint,
		// which open() uses as the stream type.
		VarIntBuffer buffer = new VarIntBuffer();
		if (frameType >= 0)
		{
			buffer.writeVarInt(frameType);
		}

		StringBuilder header = new StringBuilder();
		for (int i = 0; i < frames.size(); i++)
		{
			Http3Frame2 frame = (Http3Frame2)frames.get(i);
			frame.writeTo(buffer);

			if (i > 0)
			{
				header.append("\r\n");
			}
			// The log text is built inside the loop but written only once, after the send.
			header.append("Sending (StreamId:" + streamId + ", StreamName:" + this.describeStream(streamId) + ")\r\n==> " + frame.toString());
		}

		this.transport.writeStreamWithFin(streamId, buffer.getBuffer(), 0, buffer.getLength(), blndone);
		this.log(3, header.toString(), "Info");
	}

	private void sendFrame(long streamId, Http3Frame2 frame, int frameType, boolean blndone)
	{
		// Same layout as sendFrames for a single frame: an optional varint prefix when frameType
		// is 0 or more, then the frame, in one write.
		VarIntBuffer buffer = new VarIntBuffer();
		if (frameType >= 0)
		{
			buffer.writeVarInt(frameType);
		}

		frame.writeTo(buffer);

		// send the frame to peer
		this.transport.writeStreamWithFin(streamId, buffer.getBuffer(), 0, buffer.getLength(), blndone);

		// log details
		this.log(3, "Sending (StreamId:" + streamId + ", StreamName:" + this.describeStream(streamId) + ")", "Info");
		this.log(3, "==> " + frame.toString(), "Frame");
	}

	private void handleFrame(long streamId, Http3Frame2 frame)
	{
		this.log(3, "Receiving (StreamId:" + streamId + ", StreamName:" + this.describeStream(streamId) + ")", "Info");
		this.log(3, "<== " + frame.toString(), "Frame");

		// Dispatches on the frame type code: 4 is SETTINGS, 5 push promise, 1 HEADERS and 0 DATA,
		// as the casts show. Any other type is only logged.
		switch ((int)frame.getType())
		{
		case 4:
			SettingsFrame sf = (SettingsFrame)frame;
			this.goawayId = sf.getMaxFieldSectionSize();
			// false applies these values to the codec as the peer's limits.
			this.qpack.applySettings(false, sf.getMaxTableCapacity(), sf.getBlockedStreams());
			break;
		case 5:
			this.pendingFrames.clear();
			VarIntBuffer encoderBuffer = new VarIntBuffer();
			this.qpack.decodeHeaders(((HttpPushPromiseFrame)frame).getFieldSection(), this.pendingFrames, streamId, encoderBuffer);
			if (encoderBuffer.getLength() > 0)
			{
				// Decoding can produce decoder-stream instructions, which are sent synchronously
				// on our decoder stream before the frame is processed further.
				this.transport.writeStreamSync(this.ourDecoderStreamId, encoderBuffer.getBuffer(), 0, encoderBuffer.getLength(), false);
			}

			break;
		case 1:
			Vector headers = new Vector();
			VarIntBuffer buffer = new VarIntBuffer();
			this.qpack.decodeHeaders(((Http3Headers)frame).getBuffer(), headers, streamId, buffer);
			if (buffer.getLength() > 0)
			{
				this.transport.writeStreamSync(this.ourDecoderStreamId, buffer.getBuffer(), 0, buffer.getLength(), false);
			}

			// :status is moved to the front so the RestClient receives it as the first pair.
			this.moveStatusFirst(headers);
			Vector pair = new Vector();
			// Each name/value pair is passed with code 0 in one reused Vector that is cleared and
			// refilled for every pair. Code 1 follows once all pairs and the content length are
			// handled.
			for (int i = 0; i < headers.size(); i += 2)
			{
				pair.clear();
				pair.add(headers.get(i));
				pair.add(headers.get(i + 1));
				this.context.onMessage(0, pair);
			}

			this.extractContentLength(headers);

			this.context.onMessage(1, "");

			// A HEADERS frame can also complete the response: when shouldFinishStream holds, code
			// 3 is sent as well.
			if (this.shouldFinishStream(streamId))
			{
				this.context.onMessage(3, "");
			}
			break;
		case 0:
			// Each DATA payload is passed on whole with code 2; code 3 follows once
			// shouldFinishStream holds.
			this.context.onMessage(2, (Object) ((Http3Data)frame).getPayload());

			if (this.shouldFinishStream(streamId))
			{
				this.context.onMessage(3, "");
			}
			break;
		}
	}

	private QuicStream findStreamById(long streamId)
	{
		// Linear scan of the transport's stream list; returns null if the transport no longer
		// lists the id.
		Vector streams = this.transport.getStreams();
		for (int i = 0; i < streams.size(); i++)
		{
			QuicStream quicStream = (QuicStream)streams.get(i);
			if (quicStream.getId() == streamId)
			{
				return quicStream;
			}
		}

		return null;
	}

	private String describeStream(long streamId)
	{
		// Our streams are checked before the peer's, and the registered maps last; ids still at -1
		// never match a real stream id.
		String desc = "Unknown stream";
		if (streamId == this.ourControlStreamId)
		{
			desc = "Our Control Stream";
		}
		else if (streamId == this.peerControlStreamId)
		{
			desc = "Peer Control Stream";
		}
		else if (streamId == this.ourEncoderStreamId)
		{
			desc = "Our Encoder Stream";
		}
		else if (streamId == this.peerEncoderStreamId)
		{
			desc = "Peer Encoder Stream";
		}
		else if (streamId == this.ourDecoderStreamId)
		{
			desc = "Our Decoder Stream";
		}
		else if (streamId == this.peerDecoderStreamId)
		{
			desc = "Peer Decoder Stream";
		}
		else if (this.requestStreams.containsKey(streamId))
		{
			desc = "Request/Response Stream";
		}
		else if (this.pushStreams.containsKey(streamId))
		{
			desc = "Push Stream";
		}

		return desc;
	}

	private void moveStatusFirst(Vector headers)
	{
		// Example: for [content-type, text/plain, :status, 200], pos is 2. The value at 3 is
		// removed before the name at 2 so the name's index stays valid, then both are inserted to
		// give [:status, 200, content-type, text/plain]. A pos of 0 (already first) or -1 (absent)
		// leaves the list unchanged.
		int pos = headers.indexOf(":status");
		if (pos > 0)
		{
			String value = (String)headers.get(pos + 1);
			headers.removeElementAt(pos + 1);
			headers.removeElementAt(pos);
			headers.insertElementAt(":status", 0);
			headers.insertElementAt(value, 1);
		}
	}

	private void extractContentLength(Vector headers)
	{
		// Only names at even indexes are compared, ignoring case; if the header repeats, the last
		// value wins. The value is kept in a single field shared by all streams.
		for (int i = 0; i < headers.size(); i += 2)
		{
			if (ByteUtil.equalsIgnoreCase((String)headers.get(i), "content-length"))
			{
				this.contentLength = ByteUtil.toLong((String)headers.get(i + 1));
			}
		}
	}

	private boolean shouldFinishStream(long streamId)
	{
		// Checks in order: a stream the transport no longer lists counts as finished; leftover
		// unparsed bytes mean more frames are due, so it is not finished; then state bit 2; and
		// last a positive Content-Length already reached by the RestClient's byte count. With
		// Content-Length 1000, 600 bytes received gives false and 1000 gives true.
		QuicStream stream = this.findStreamById(streamId);
		if (stream == null)
		{
			return true;
		}

		VarIntBuffer buffer = (VarIntBuffer)MapUtil.get(this.streamBuffers, streamId);
		if (buffer != null && buffer.getLength() > 0)
		{
			return false;
		}

		if ((stream.getState() & 2) != 0)
		{
			return true;
		}

		if (this.contentLength > 0 && this.context.getBytesReceived() >= this.contentLength)
		{
			return true;
		}

		return false;
	}

	/// <summary>
	/// Log data
	/// </summary>
	/// <param name="logLevel">the log level</param>
	/// <param name="logText">the log text</param>
	public void log(int logLevel, String logText, String logInfoType)
	{
		this.context.logWithDetail(logLevel, logText, logInfoType);
	}

	@Override
	public void putPair(int log_level, String text, String type)
	{
		// Transport log lines are forwarded with a [QUIC] prefix, which sets them apart from this
		// class's own log lines.
		this.context.logWithDetail(log_level, "[QUIC]" + text, type);
	}

	@Override
	public void getBlockSize(long stream_id)
	{
	}

	@Override
	public void writeBlock(long stream_id, byte[] data, int offset, int length)
	{
		try
		{

			// Chunks can split frames, so bytes are appended to the stream's buffer and only
			// complete frames are consumed.
			VarIntBuffer buffer = (VarIntBuffer)MapUtil.get(this.streamBuffers, stream_id);
			if (buffer == null)
			{
				// first data on this stream
				QuicStream stream = this.findStreamById(stream_id);
				// In QUIC, low two bits of 3 mark a server-initiated unidirectional stream, whose
				// first byte names its type. Request streams skip this step and go straight to
				// buffering.
				if ((stream.getId() & 3) == 3)
				{
					// server initiated unidirection stream
					byte streamType = data[0];
					if (streamType == 0x00)
					{
						this.log(3, "Peer Control Stream opened(id=" + stream_id + ")", "Info");
						this.peerControlStreamId = stream_id;
					}
					else if (streamType == 0x01)
					{
						// The push id varint follows the type byte, and pushIdBuffer's position
						// after reading is the varint's size. With a one-byte id, offset moves
						// from 0 to 1 here and to 2 below, and length shrinks by 2.
						VarIntBuffer pushIdBuffer = new VarIntBuffer(ByteUtil.copy(data, 1, data.length - 1));
						long pushId = pushIdBuffer.readVarInt();

						MapUtil.put(this.pushStreams, stream_id, pushId);
						this.log(3, "Peer Push Stream opened(id=" + stream_id + ", push id=" + pushId + ")", "Info");
						offset += pushIdBuffer.getPosition();
						length -= pushIdBuffer.getPosition();
					}
					else if (streamType == 0x02)
					{
						this.log(3, "Peer Encoder Stream opened(id=" + stream_id + ")", "Info");
						this.peerEncoderStreamId = stream_id;
					}
					else if (streamType == 0x03)
					{
						this.log(3, "Peer Decoder Stream opened(id=" + stream_id + ")", "Info");
						this.peerDecoderStreamId = stream_id;
					}
					else
					{
						// Unknown types are reported and the chunk is dropped without creating a
						// buffer, so the next chunk on this stream is again read as if it began
						// with a type byte.
						this.putLabel(202, "Unknown Server Initiated Unidirectional Stream: " + stream_id + ", ignore the data: " + ByteUtil.toHexString(data));
						return;
					}

					// skip the stream type byte
					offset += 1;
					length -= 1;
				}

				// The buffer is created only after the type prefix is handled, so later chunks go
				// straight to the append below.
				buffer = new VarIntBuffer();
				MapUtil.put(this.streamBuffers, stream_id, buffer);
			}

			// copy data
			buffer.seek(buffer.getLength());
			buffer.writeBytesRange(data, offset, length);

			// A chunk that held only the type prefix leaves nothing to parse yet.
			if (buffer.getLength() == 0)
			{
				return;
			}

			buffer.seek(0);

			// Encoder-stream data may produce decoder-stream instructions, which are sent on our
			// decoder stream.
			if (stream_id == this.peerEncoderStreamId)
			{
				VarIntBuffer encoderBuffer = new VarIntBuffer();
				this.qpack.handleEncoderStream(buffer, encoderBuffer);

				if (encoderBuffer.getLength() > 0)
				{
					this.transport.writeStreamSync(this.ourDecoderStreamId, encoderBuffer.getBuffer(), 0, encoderBuffer.getLength(), false);
				}
			}
			else if (stream_id == this.peerDecoderStreamId)
			{
				this.qpack.handleDecoderStream(buffer);
			}
			else if (stream_id == this.peerControlStreamId || this.pushStreams.containsKey(stream_id) || this.requestStreams.containsKey(stream_id))
			{
				// Frames are parsed while bytes remain. parse returns null for an incomplete
				// frame, which leaves the bytes buffered until more data arrives.
				while (buffer.remaining() > 0)
				{
					Http3Frame2 frame = Http3Frame2.parse(buffer);
					if (frame == null)
					{
						return;
					}

					// The unparsed tail is stored as the stream's buffer before handleFrame runs,
					// so shouldFinishStream sees only the bytes after this frame. For example, 30
					// buffered bytes with a 12-byte frame leave an 18-byte buffer.
					int end = buffer.getPosition();
					buffer = new VarIntBuffer(ByteUtil.copy(buffer.getBuffer(), end, buffer.getLength() - end));
					MapUtil.put(this.streamBuffers, stream_id, buffer);
					this.handleFrame(stream_id, frame);
				}
			}
			else
			{
				this.log(3, "Unknown stream(id=" + stream_id + "), ignore the data", "Info");
			}
		}
		catch (java.lang.Exception ex)
		{
			// Errors are logged and reported to the RestClient instead of propagating into the
			// transport callback.
			this.log(1, "Error: " + ProtocolException.describe(ex), "Info");
			this.context.reportError(ex);
		}
	}

	@Override
	public void freeBlock(long stream_id)
	{
		// Logged before removal so describeStream can still name the stream.
		this.log(3, this.describeStream(stream_id) + " is close(id=" + stream_id + ")", "Info");

		// The id is dropped from each of the three per-stream maps that hold it.
		if (this.requestStreams.containsKey(stream_id))
		{
			this.requestStreams.remove(stream_id);
		}

		if (this.streamBuffers.containsKey(stream_id))
		{
			this.streamBuffers.remove(stream_id);
		}

		if (this.pushStreams.containsKey(stream_id))
		{
			this.pushStreams.remove(stream_id);
		}
	}

	@Override
	public void removeBlock(long stream_id)
	{
	}

	@Override
	public void handleHandshakeMessage(String warning)
	{
		this.context.onWarning(warning);
	}

	@Override
	public void verifyCertificate(byte[] buffer, String var_name, String var_value, String var_type, boolean[] bln)
	{
		this.context.onTransferBytes(buffer, var_name, var_value, var_type, bln);
	}

	@Override
	public void putString(int log_level, String text)
	{
		this.context.onStatus(log_level, text);
	}

	@Override
	public void putKey(int key_index, String text)
	{
		// Codes above 0 other than 256 are also reported as errors; 0, 256 and negative codes only
		// reach onClose, which runs in every case.
		if (key_index > 0 && key_index != 256)
		{
			this.context.reportError((Exception) new ProtocolException(key_index, text));
		}
		this.context.onClose(key_index, text);
	}

	@Override
	public void putLabel(int info_index, String text)
	{
		this.context.onInfo(info_index, text);
	}
}
