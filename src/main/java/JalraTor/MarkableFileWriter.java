package JalraTor;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Vector;

/**
 * An output sink writing to a RandomAccessFile. Additionally supports named marks, with the ability to seek back to a
 * mark and later return to the position held before that seek.
 */
class MarkableFileWriter implements OutputSink {
  private boolean closeOnFinish = false;

  @Override
  public void setCloseOutput(boolean close) {
    closeOnFinish = close;
  }

  private RandomAccessFile file;

  private boolean open = true;

  /** While false, writes are dropped and the file is left as it is. */
  private boolean enabled = true;

  long markPosition = 0;
  /**
   * markNames and markOffsets are parallel lists; index i pairs a name with its file offset.
   */
  Vector markNames = new Vector();
  Vector markOffsets = new Vector();

  /**
   * Creates an MarkableFileWriter.
   * 
   * @param reader
   *          The file to which data is to be outputted.
   */
  public MarkableFileWriter(RandomAccessFile reader) {
    file = reader;
  }

  @Override
  public void write(byte[] buffer, int posn, int length) throws IOException {
    if (enabled) {
      file.write(buffer, posn, length);
    }
  }

  @Override
  public void write(int b) throws IOException {
    if (enabled) {
      file.write(b);
    }
  }

  @Override
  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  @Override
  public void flush() throws IOException {
  }

  /** RandomAccessFile writes go straight to the file, so nothing is held back here. */
  @Override
  public void commit() throws IOException {
    flush();
  }

  @Override
  public void close() throws IOException {
    try {
      /* Trim the file down to the current position. */
      file.setLength(file.getFilePointer());
    } finally {
      // The file is closed in finally, so it is released even if truncation fails, but only when
      // requested.
      if (closeOnFinish) {
        open = false;
        file.close();
      }
    }
  }

  @Override
  public void mark(String type) throws IOException {
    // Duplicate names are allowed; seekToMark uses the most recent one.
    markNames.add(type);
    markOffsets.add(new Long(file.getFilePointer()));
  }

  @Override
  public boolean seekToMark(String type) throws IOException {
    boolean result = false;
    // The position before seeking is saved for rewind, even when no mark matches.
    markPosition = file.getFilePointer();
    // The search runs backwards so the latest mark with this name wins.
    int ix = markNames.size() - 1;
    while (ix >= 0) {
      if (markNames.get(ix).equals(type)) {
        file.seek(((Long) markOffsets.get(ix)).longValue());
        result = true;
        break;
      }
      --ix;
    }
    return result;
  }

  /**
   * Truncates the file leaving it at the current position.
   * 
   * @throws IOException
   *           If it fails.
   */
  public void truncate() throws IOException {
    file.setLength(file.getFilePointer());
  }

  /** Returns to the position saved by the last seekToMark call. */
  @Override
  public void rewind() throws IOException {
    // Without an earlier seekToMark this seeks to offset 0.
    file.seek(markPosition);
  }

  public boolean isReadOnly() {
    return false;
  }

  @Override
  public boolean isOpen() {
    return open;
  }
}
