/*
 * Data sink that queues outgoing and incoming bytes in two separate queues and drains both each
 * time an event is handled. enqueueBytes appends to the write queue. flushWrites sends a snapshot
 * of that queue through writeBytes and removes what was sent. onDataReceived appends to the read
 * queue, and processReads hands its contents to the subclass through onBytesReady. Past
 * maxBufferSize, receiving is paused, and onSpaceChanged reports whether the write queue still has
 * room. Error code 135 turns flushing off until fireReadyToSend runs, and turns reading off until
 * setReadEnabled is called.
 */
package JalraTor;

/**
 * Data sink that queues written and received bytes in buffers.
 */
abstract class DuplexBuffer extends DataSink
{
  private ByteQueue readBuffer = new ByteQueue();
  private ByteQueue writeBuffer = new ByteQueue();
  /**
   * 16777216 bytes is 16 MiB. The same limit applies to both queues.
   */
  private int maxBufferSize = 16777216;
  private int timeout = 60;
  private boolean reading = false;
  private boolean flushEnabled = true;
  private boolean readEnabled = true;
  private int active = 0;

  /**
   * Creates a new data sink.
   */
  public DuplexBuffer(Object first, Object second)
  {
    super(first, second);
  }

  /**
   * Sets whether the sink is active.
   */
  public void setActive(boolean active)
  {
    if (active)
      this.active = 1;
    else
      this.active = 0;
  }

  /**
   * True if the sink is active.
   */
  public boolean isActive()
  {
    return active == 1;
  }

  public void setMaxBufferSize(int maxBufferSize)
  {
    this.maxBufferSize = maxBufferSize;
  }

  @Override
  public int getTimeout()
  {
    return timeout;
  }

  @Override
  public void setTimeout(int timeout)
  {
    this.timeout = timeout;
  }

  public void setReadEnabled(boolean readEnabled)
  {
    synchronized (stateLock)
    {
      this.readEnabled = readEnabled;
    }
  }

  public void setFlushEnabled(boolean flushEnabled)
  {
    this.flushEnabled = flushEnabled;
  }

  private void appendToWriteBuffer(byte[] data)
  {
    synchronized (writeBuffer)
    {
      writeBuffer.append(data);
    }
  }

  private void appendToReadBuffer(byte[] data)
  {
    synchronized (readBuffer)
    {
      readBuffer.append(data);
    }
  }

  /**
   * Sends queued data.
   */
  protected void flushWrites()
  {
    // reading is true only while writeBytes runs, so a flush entered again from inside that send
    // returns at once.
    if (reading)
      return;

    // Flush the queued bytes, if needed.
    if (isConnected() && flushEnabled)
    {
      reading = true;
      byte[] buffer = null;

      synchronized (writeBuffer)
      {
        buffer = writeBuffer.contents();
      }

      // capacity is the number of bytes to drop from the front after the send. It starts as the
      // whole snapshot.
      int capacity = buffer.length;
      try
      {
        if (buffer != null && buffer.length > 0)
        {
          writeBytes(buffer);
        }
      }
      catch (ProtocolException ex)
      {
        // On code 135 flushing stops and only the bytes getBytesSent reports are dropped, so the
        // rest stays queued for a later flush. Other codes propagate after reading is reset in
        // finally.
        if (ex.getCode() != 135)
          throw ex;
        flushEnabled = false;
        capacity = getBytesSent();
      }
      finally
      {
        reading = false;
      }

      synchronized (writeBuffer)
      {
        // Bytes enqueued during the send are kept. For example, with 100 bytes snapshotted and 40
        // appended meanwhile, the sizes differ, so the first 100 are removed and 40 stay.
        if (capacity == writeBuffer.size())
          writeBuffer.clear();
        else
          writeBuffer.remove(0, capacity);
      }

      onSpaceChanged(writeBuffer.size() < maxBufferSize);
    }
  }

  /**
   * Passes received data to the subclass.
   */
  protected void processReads()
  {
    if (readEnabled)
    {
      byte[] buffer = null;
      int length = -1;
      try
      {
        synchronized (readBuffer)
        {
          buffer = readBuffer.contents();
          length = buffer.length;
        }

        if (buffer != null && buffer.length > 0)
          onBytesReady(buffer);
      }
      catch (ProtocolException ex)
      {
        if (ex.getCode() != 135)
          throw ex;
        readEnabled = false;
      }

      synchronized (readBuffer)
      {
        // Only the length handed to onBytesReady is removed, so bytes appended by onDataReceived
        // in the meantime wait for the next pass.
        readBuffer.remove(0, length);
      }

      // Receiving that onDataReceived paused resumes once the read queue is back under the limit.
      if (readBuffer.size() < maxBufferSize)
      {
        if (isConnected() && !isReceiving())
          setReceiving(true);
      }
    }
  }

  /**
   * Processes the buffers in turn.
   */
  public void processBuffers()
  {
    // The larger queue is served first. On a tie, reads come first.
    if (writeBuffer.size() > readBuffer.size())
    {
      flushWrites();
      processReads();
    }
    else
    {
      processReads();
      flushWrites();
    }
  }

  /**
   * Inserts the specified data into the buffer.
   */
  public void enqueueBytes(byte[] data)
  {
    // Data offered while neither connected nor connecting is dropped.
    if (isConnected() || isConnecting())
    {
      appendToWriteBuffer(data);
      onSpaceChanged(writeBuffer.size() < maxBufferSize);
    }
  }

  public boolean isWriteBufferEmpty()
  {
    return writeBuffer.size() == 0;
  }

  public boolean isReadBufferEmpty()
  {
    return readBuffer.size() == 0;
  }

  @Override
  public void onDataReceived(byte[] data, boolean hasChannel)
  {
    appendToReadBuffer(data);
    // Back-pressure: receiving is paused once the read queue exceeds maxBufferSize, and
    // processReads resumes it.
    if (readBuffer.size() > maxBufferSize)
    {
      if (isConnected() && isReceiving())
        setReceiving(false);
    }

    super.onDataReceived(data, hasChannel);
  }

  @Override
  public void fireReadyToSend()
  {
    // Turns back on the flushing that code 135 switched off.
    setFlushEnabled(true);
    super.fireReadyToSend();
  }

  protected abstract void onSpaceChanged(boolean canWrite);

  protected abstract void onBytesReady(byte[] data);

  @Override
  void handleEvent(int code) throws ProtocolException
  {
    super.handleEvent(code);
    // Every handled event drains both queues.
    processBuffers();
  }

}
