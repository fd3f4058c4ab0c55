/*
 * Carries data chunks over a control-delimited stream and reassembles them on the way back. On the
 * sending side, writeChunk puts a 2-byte length in front of each chunk and writes it inside a
 * control section (command 60) tied to the protocol's current stream table and id. It closes and
 * reopens that section whenever the table or id changes. On the receiving side, writeData collects
 * bytes per table and id until one whole framed chunk is present, then hands it to the protocol.
 * Errors, warnings and blocks are forwarded to the record sink when one was supplied.
 */
package JalraTor;

import java.util.Hashtable;

class StreamingConnection extends DataSink implements StreamHandler {

  private StreamProtocol protocol = null;
  private RecordSink2 recordSink = null;
  /**
   * Maps "table:id" keys to the bytes received so far for that stream.
   */
  private Hashtable cache = new Hashtable();
  private boolean active = false;

  public StreamingConnection(Object objRecordSink, Object oProtocolSession, StreamProtocol streamProtocol) {
    super(null, oProtocolSession);
    protocol = streamProtocol;
    // Any other sink type leaves recordSink null, and the forwarding callbacks below then do
    // nothing.
    if (objRecordSink instanceof RecordSink2) {
      recordSink = (RecordSink2) objRecordSink;
    }

    // Protocol mode 2 switches on compression for this sink.
    if (protocol.getMode() == 2) {
      setCompressed(true);
    }
  }

  @Override
  public boolean hasMore() {
    return active;
  }

  @Override
  public void setEndOfInput(boolean last) {
    // Asking to become active while already active fails with error 104. A call with false always
    // goes through and clears the state.
    if (hasMore() && last) {
      throw new ProtocolException(104, "Control is already Active.");
    }

    setCommand(protocol.getDefaultCommand());

    this.active = last;
    // Swapping in a new map discards any partly received chunks.
    cache = new Hashtable();  // release memory from the cache
  }

  @Override
  public void writeChunk(byte[] chunk) throws ProtocolException {
    // Null or empty chunks write nothing, not even a control packet.
    if (chunk == null || chunk.length == 0) return;

    int size = chunk.length;
    
    String tmpTableName = protocol.getStreamTable();
    int id = protocol.getStreamId();
    // For a 300-byte chunk the data written is 302 bytes: the 2-byte length followed by the chunk.
    byte[] data = ByteUtil.concat(ByteUtil.toBytes(size, 2), chunk);
    
    // 2 adds the length prefix written above
    size += 2;
    
    prepare(0);
    
    // determine if we need to prepare a new control packet..
    if (hasControl() == false) {
      // With no open control section, source and target info, table and id are set before the
      // section is opened.
      setSourceInfo(protocol.getSourceInfo());
      setTargetInfo(protocol.getTargetInfo());
      setTableName(tmpTableName);
      setTableId(id);
      sendControl(true);
    } else if (!getTableName().equals(tmpTableName) || getTableId() != id) {
      // the id's don't match. Close the current and prepare a new one
      sendControl(false);
      setTableName(tmpTableName);
      setTableId(id);
      sendControl(true);
    }
    
    // write the data
    write(data, 0, size);
  }

  /**
   * Command 60 carries a flag that opens (true) or closes (false) a section. Afterwards the
   * default command is restored so the data writes that follow go under it.
   */
  private void sendControl(boolean enabled) {
    setCommand(60);
    writeFlag(enabled);
    setCommand(protocol.getDefaultCommand());
  }

  private void bufferChunk(byte[] data, String tmpTable, int id) {
    ByteQueue buffer = null;
    String key = tmpTable + ":" + id;
    if (!cache.containsKey(key)) {
      Object value = null;
      buffer = new ByteQueue();
      MapUtil.put(cache, key, buffer);
    } else {
      buffer = (ByteQueue)MapUtil.get(cache, key);
    }
    buffer.append(data);
    // The length is read from the first 2 bytes of the buffer, which always begins at a chunk
    // boundary because whole chunks are removed from the front.
    int chunkSize = ByteUtil.readInt(buffer.getBytes(), 0, 2);
    // With a prefix of 10, the chunk is passed on once the buffer holds 12 bytes, and 12 bytes
    // (prefix included) are removed.
    if (buffer.size() >= chunkSize + 2) {
      // Only one chunk is passed on per call. If the buffer already holds a second complete chunk,
      // it waits for the next call.
      protocol.receive(buffer.copyFrom(2), tmpTable, id);
      buffer.remove(0, chunkSize + 2);
      
      try {
        flush(false, false);
      } catch (ProtocolException ignoreex) {

      }
    }
  }

  @Override
  public void writeData(byte[] buffer, boolean compressed) {
    // Incoming bytes are credited to the table name and id that are current when they arrive.
    bufferChunk(buffer, getTableName(), getTableId());
  }

  @Override
  public void onError(int errorCode, String errorMsg) {
    if (recordSink != null) {
      recordSink.onError(errorCode, errorMsg);
    }
  }

  @Override
  public void reportWarning(String warningMessage) {
    if (recordSink != null) {
      // The warning is tagged with the current command id and table id.
      recordSink.onMessage(getCommandId(), getTableId(), warningMessage);
    }
  }

  @Override
  public void transferBytes(byte[] buff, String tmpTableName, String tmpTableSchema, String id, boolean[] metaInfo) {
    if (recordSink != null) {
      recordSink.onBlock(getTableName(), getTableId(), buff, tmpTableName, tmpTableSchema, id, metaInfo);
    }
  }

  @Override
  public void begin() {
    // begin, abort and finish map to the base class's start, cancel and end of the stream.
    super.startStream();
  }

  @Override
  public void abort() {
    super.cancelStream();
  }

  @Override
  public void finish() {
    super.endStream();
  }
}
