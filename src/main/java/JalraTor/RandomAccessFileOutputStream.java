package JalraTor;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

/** 
 * This OutputStream extension implements an OutputStream where the underlying
 * storage is enabled through use of a RandomAccessFile. An existing file can
 * either be replaced or appended to.
 */
class RandomAccessFileOutputStream extends OutputStream {

    ///<Summary>
    /// Used for data storage.
    ///</Summary>
    private RandomAccessFile file = null;


    ///<Summary>
    /// Initializes a new instance of RandomAccessFileOutputStream with the
    /// specified values.
    ///</Summary>
    ///<Param name="path">Path to the output file.</Param>
    ///<Param name="append">True to append to an existing file, False to
    /// replace it.</Param>
    public RandomAccessFileOutputStream(
            String path,
            boolean append)
            throws IOException {


        File f = new File(path);

        // A new file is created explicitly so that a failure to create it surfaces as an
        // IOException with a clear message.
        if (!f.exists()) { // The file doesn't exist.

            if (!f.createNewFile())
                throw new IOException("Failed to create file.");
            this.file = new RandomAccessFile(path, "rw");

        } else { // The file exists.

            if (!append) { 

                // Replace mode deletes the existing file and creates it again, rather than
                // truncating it. Either step failing aborts the constructor.
                if (!f.delete()) 
                    throw new IOException("Failed to delete old file.");
                if (!f.createNewFile()) 
                    throw new IOException("Failed to create file.");
                this.file = new RandomAccessFile(path, "rw");
            }
            else { // Append: continue writing at the end of the file.

                this.file = new RandomAccessFile(path, "rw");
                // Append mode positions the stream at the current end of the file, so writes
                // extend it.
                this.seek(this.length());
            }
        } 
    }



    ///<Summary>
    /// Writes a single byte to the stream at the current position,
    /// advancing the position to the next byte just after it, and
    /// increasing the length if needed.
    ///</Summary>
    ///<Param name="value">Can be in the range 0 to 255.</Param>
    public void write(
            int value)
            throws IOException {

        // Only the low 8 bits are kept, so 256 is written as 0.
        this.write(new byte[] { (byte)(value & 0xFF) }, 0, 1);
    }



    ///<Summary>
    /// Writes a block of bytes to this stream using data from the buffer.
    /// The Stream length is increased if needed.
    ///</Summary>
    ///<Param name="buffer">Byte array with the data to copy.</Param>
    ///<Param name="offset">The zero-based byte offset in the array at which
    /// copying begins.</Param>
    ///<Param name="count">Number of bytes to copy from buffer.</Param>
    public void write(byte[] buffer,
            int offset,
            int count) throws IOException {

        if (this.file == null)
            throw new IOException("The file is closed.");

        this.file.write(buffer, offset, count);
    }



    ///<Summary>
    /// Closes the stream and the underlying file if it is stored in one.
    ///</Summary>
    public void close() throws IOException {

        if (this.file != null) {

            // The field is cleared after closing, so closing twice does nothing and later writes,
            // seeks and length calls throw "The file is closed."
            this.file.close(); 
            this.file = null;
        }
    }



    /// Sets the RandomAccessFileOutputStream's current position.
    public void seek(long offset) throws IOException {

        if (this.file == null)
            throw new IOException("The file is closed.");
        this.file.seek(offset);
    }



    /// Retrieves the stream length.
    public long length() throws IOException {

        if (this.file == null)
            throw new IOException("The file is closed.");
        return this.file.length();
    }
}
