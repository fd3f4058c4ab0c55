package JalraTor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes to one file, or to a numbered series of files each holding at most splitSize bytes when
 * splitSize is positive.
 */
class SplitFileOutputStream extends java.io.OutputStream {
    /**
     * The stream of the current file.
     */
    OutputStream stream = null;
    /**
     * True if existing files may be overwritten.
     */
    private boolean overwrite = false;
    /**
     * The filename.
     */
    private String fileName = "";
    /**
     * The chunk size in bytes, or 0 or less for no splitting.
     */
    private long splitSize = 0;
    /**
     * The number of bytes written to the current file.
     */
    private long bytesWritten = 0;
    /**
     * The index of the file in a split sequence.
     */
    private int fileIndex = 0;

    /**
     * Creates the stream and opens the first file.
     */
    public SplitFileOutputStream(String s, long splitSize, boolean overwrite) throws ExceptionText {
        this.splitSize = splitSize;
        this.fileName = s;
        this.overwrite = overwrite;
        openFile(s);
    }

    /**
     * Opens a file in the stream.
     */
    private void openFile(String s) throws ExceptionText {
        // Closes the current file.
        try {
            if (stream != null) {
                stream.close();
            }
        } catch (IOException ex) {
            throw new ExceptionText(304, "Error closing file \"" + s + "\".");
        }

        // Reset the number of bytes written to the current file.
        bytesWritten = 0;

        // Replaces question marks in the filename with the file index.
        if (splitSize > 0 && s.indexOf("?") >= 0) {
            // Only the first run of question marks is replaced, wherever it starts in the name.
            // Example: "out???.csv" with index 7 gives "out007.csv".
            int index = s.indexOf("?");

            int changecount = 0;
            for (int i = index; i < s.length() && s.charAt(i) == '?'; i++) {
                changecount++;
            }

            String s2 = "" + fileIndex;
            // Pads with zeros to the run length; an index with more digits than marks is kept
            // whole, so 1234 in "??" gives "1234".
            while (changecount > s2.length()) {
                s2 = "0" + s2;
            }

            s = s.substring(0, index) + s2 + s.substring(index + changecount);
            // The index advances only when a placeholder was substituted, so without one every
            // chunk reopens the same name.
            fileIndex++;
        }

        // Checks for overwrite.
        boolean fileAlreadyExists = (new File(s)).exists();

        // Without overwrite, reaching an existing chunk name fails partway through a write and
        // leaves earlier chunks written.
        if (overwrite || !fileAlreadyExists) {
            try {
                stream = new FileOutputStream(s);
            }
            catch (IOException ex) {
                throw new ExceptionText(3,
                    "Cannot create file \"" + s + "\".");
            }
        }
        else {
            throw new ExceptionText(8,
                "File \"" + s + "\" exists and Overwrite is set to false.");
        }
    }

    @Override
    public void write(byte[] b) throws IOException {
        this.write(b, 0, b.length);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        if (b == null) {
            throw new NullPointerException();
        } else if ((off < 0) || (off > b.length) || (len < 0) ||
            ((off + len) > b.length) || ((off + len) < 0)) {
            throw new IndexOutOfBoundsException();
        } else if (len == 0) {
            return;
        }
        while (len > 0) {
            // If split writes is enabled, only write a part of the buffer to
            // this file.
            int sublen = len;
            if (splitSize > 0) {
                // Fits the part into the room left in the current file. With splitSize 100, 90
                // bytes written and len 30, 10 bytes go here and 20 to the next file.
                sublen = (int) Math.min(len, splitSize - bytesWritten);
            }

            stream.write(b, off, sublen);
            off = off + sublen;
            len = len - sublen;
            bytesWritten += sublen;
            // If the file is full, open a new file.
            if (splitSize > 0 && bytesWritten >= splitSize) {
                // Opens the next file as soon as the current one is full, so an empty next file
                // can exist after an exact fill.
                openFile(fileName);
            }
        }
    }

    @Override
    public void flush() throws IOException {
        stream.flush();
    }

    @Override
    public void close() throws IOException {
        stream.close();
    }

    @Override
    public void write(int b) throws ExceptionText {
        // Rolls over before the byte is written, unlike the array write, which rolls over after
        // it.
        if (splitSize > 0 && bytesWritten >= splitSize) {
            openFile(fileName);
        }
        try {
            stream.write(b);
        }
        catch (IOException ex) {
            throw new ExceptionText(3,
                "Cannot create file \"" + fileName + "\".");
        }
        bytesWritten++;
    }

    /*
     *  Accessors
     */
    public int getFileIndex() {
        return fileIndex;
    }
}
