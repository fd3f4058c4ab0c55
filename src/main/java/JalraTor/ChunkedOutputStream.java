/*
 * Splits one byte stream across the ordered segment ids in the layout, giving each segment up to
 * as many bytes as its table entry's size. For each segment it opens an output stream through the
 * channel helper and runs a CRC32 over that segment's bytes. When a segment fills, it sends the
 * checksum as a control value and moves to the next id. Zero-size segments are opened and closed
 * at once, so they still get their control call, and close rewinds the cursor to the first
 * segment.
 */
package JalraTor;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.CRC32;

class ChunkedOutputStream extends OutputStream
  implements ByteSink6
{
  private ChannelStreams chunkWriter = null;

  private SegmentTable layout = null;
  private ArchiveEntryList chunkTable = null;

  private CRC32 digest = new CRC32();

  /**
   * Read and written only through getPosition and setPosition; writes never change it.
   */
  private long totalLength = 0L;
  private int chunkIndex = 0;
  /**
   * Bytes written into the current segment; the segment is complete when this equals chunkLength.
   */
  private long chunkOffset = 0L;
  private long bytesWritten = 0L;
  private boolean inChunk = false;

  private long chunkLength = 0L;
  private OutputStream chunkStream = null;

  public ChunkedOutputStream(SegmentTable layout, ArchiveEntryList chunkTable, ChannelStreams chunkWriter)
  {
    this.chunkWriter = chunkWriter;
    this.layout = layout;
    this.chunkTable = chunkTable;
  }

  public void write(int i)
    throws IOException
  {
    if (!(this.inChunk)) {
      skipEmptyChunks();
      startChunk();
    }

    if (this.chunkStream != null) {
      this.chunkStream.write(i);
    }
    this.digest.update(i);
    this.chunkOffset += 1L;
    this.bytesWritten += 1L;

    if (this.chunkOffset == this.chunkLength) {
      finishChunk();
      skipEmptyChunks();
    }
  }

  public void write(byte[] buffer, int offset, int length)
  {
    int i = offset;

    // Each pass either opens the next non-empty segment or copies min(length, space left) into the
    // current one. With segment sizes 4, 0 and 6, a 7-byte write sends 4 bytes to the first
    // segment, then closes the empty second one with its control call, then sends 3 bytes to the
    // third, leaving chunkOffset at 3.
    while (length != 0) {
      // Once every segment has been used, the rest of the input is dropped without an error.
      if (this.chunkIndex >= this.layout.segments.size()) {
        return;
      }

      if (!(this.inChunk)) {
        skipEmptyChunks();
        startChunk();
      }
      else
      {
        long nSpaceLeftOnPage = this.chunkLength - this.chunkOffset;
        long amountToWrite = length < nSpaceLeftOnPage ? length : nSpaceLeftOnPage;

        if (this.chunkStream != null) {
          try {
            this.chunkStream.write(buffer, i, (int)amountToWrite);
          }
          catch (IOException e) {
            // This method declares no checked exception, so the stream's IOException is wrapped.
            throw new ProtocolException(e);
          }
        }
        this.digest.update(buffer, i, (int)amountToWrite);
        int id = this.layout.segments.get(this.chunkIndex);
        this.chunkWriter.write(id, buffer, i, (int)amountToWrite);

        i += amountToWrite;
        this.chunkOffset += amountToWrite;
        this.bytesWritten += amountToWrite;
        nSpaceLeftOnPage -= amountToWrite;
        length = (int)(length - amountToWrite);

        if (nSpaceLeftOnPage == 0L) {
          finishChunk();
          skipEmptyChunks();
        }
      }
    }
  }

  private void startChunk() {
    this.chunkOffset = 0L;
    this.digest.reset();
    // Past the last segment nothing is opened and inChunk stays false.
    if (this.chunkIndex >= this.layout.segments.size())
      return;
    int id = this.layout.segments.get(this.chunkIndex);
    ArchiveEntry entry = this.chunkTable.get(id);
    this.chunkLength = entry.size;

    this.chunkStream = this.chunkWriter.openOutputStream(id, entry.stored);
    this.inChunk = true;
  }

  private void finishChunk() {
    int id = this.layout.segments.get(this.chunkIndex);
    // An empty segment's CRC32 is 0; the 32-bit checksum is cast to int, so values above
    // Integer.MAX_VALUE arrive negative.
    this.chunkWriter.sendControl(id, (int) this.digest.getValue());
    this.chunkStream = null;
    this.chunkIndex += 1;
    this.chunkOffset = 0L;
    this.chunkLength = 0L;
    this.inChunk = false;
  }

  private void skipEmptyChunks() {
    while (this.chunkIndex < this.layout.segments.size()) {
      int id = this.layout.segments.get(this.chunkIndex);
      ArchiveEntry entry = this.chunkTable.get(id);
      if (entry.size != 0L) {
        return;
      }
      startChunk();
      finishChunk();
    }
  }

  public void close()
    throws ProtocolException
  {
    try {
      super.close();
    } catch (IOException e) {
      throw new ProtocolException(e);
    }
    this.chunkStream = null;
    // bytesWritten and totalLength are not reset, so size keeps counting across close.
    this.chunkIndex = 0;
    this.chunkOffset = 0L;
    this.chunkLength = 0L;
    this.inChunk = false;
  }

  public void flush()
  {
  }

  public long getPosition()
  {
    return this.totalLength;
  }

  public void setPosition(long position)
  {
    this.totalLength = position;
  }

  public OutputStream getStream() {
    return this;
  }

  public int getMode()
  {
    return 0;
  }

  public long size() {
    return this.bytesWritten;
  }
}
