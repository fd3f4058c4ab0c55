/*
 * Builds an archive through an ArchiveStream opened over a file, an output stream or neither, with
 * a DataChannel2 supplying settings. Callers add entries with addEntry, may call flush or
 * updateProgress, and end with finish, which finishes and then closes the writer. createEntry is
 * static, so entries can be appended to any ArchiveStream.
 */
package JalraTor;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;

class TransferWriter {

  private DataChannel2 settings = null;

  private ArchiveStream writer = null;

  private String basePath = "";

  public TransferWriter(RandomAccessFile file, DataChannel2 settings, String basePath) {
    this.settings = settings;
    this.writer = new ArchiveStream(file, settings, basePath);
  }

  public TransferWriter(OutputStream stream, DataChannel2 settings, String basePath) {
    this.settings = settings;
    this.writer = new ArchiveStream(stream, settings, basePath);
  }

  public TransferWriter(DataChannel2 settings, String basePath) {
    this.settings = settings;
    this.writer = new ArchiveStream(settings, basePath);
  }

  public void flush() {
    writer.flush();
  }

  public void updateProgress() {
    // Passes the settings' closed and end-of-input state, plus the result of skip(-1), to the
    // writer's progress update.
    writer.updateProgress(settings.isClosed(), settings.isEof(), settings.skip(-1));
  }

  public void finish() {
    // Finishing comes before closing so the writer can complete the archive while its output is
    // still open.
    writer.finish();
    writer.close();
  }

  public ArchiveEntry addEntry(DataChannel2 file, boolean async, int compressionPolicy,
      String name, int attributes, InputStream stream, long length, long offset)
      throws IOException {
    return createEntry(writer, basePath, file, async, compressionPolicy, name, attributes, stream,
        length, offset);
  }

  /**
   * Fills in a new ArchiveEntry from the arguments, appends it to the given stream and returns it.
   * The async flag also becomes the entry's directory flag.
   */
  public static ArchiveEntry createEntry(ArchiveStream stream, String basePath, DataChannel2 file,
      boolean async, int compressionPolicy, String name, int attributes, InputStream source,
      long length, long offset) throws IOException {
    ArchiveEntry entry = new ArchiveEntry();
    entry.mode = compressionPolicy;
    // remove any trailing path separator char
    if (async && (name.endsWith("\\") || name.endsWith("/"))) {
      name = name.substring(0, name.length() - 1);
    }
    // archived item path
    entry.name = name;
    entry.attributes = attributes;
    entry.complete = true;
    // set the file size
    if (length >= 0) {
      entry.size = length;
    } else {
      // A negative length with a source keeps that negative size, which then becomes
      // Long.MAX_VALUE below, so the size reads as unknown. A missing source gets size 0.
      if (source != null) {
        entry.size = source.available();
        if (entry.size >= 0) {
          entry.size = length;
        }
      } else {
        entry.size = 0;
      }
    }
    // set the offset
    entry.offset = offset == 0 ? 0 : offset;
    entry.stream = source;
    if (entry.size < 0 && entry.stream != null) {
      entry.size = Long.MAX_VALUE;
    }
    entry.directory = async;
    stream.append(entry);
    return entry;
  }

}
