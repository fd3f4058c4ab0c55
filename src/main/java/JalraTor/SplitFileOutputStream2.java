/*
 * Writes to a file and moves to a new file each time splitSize bytes have gone into the current
 * one. When splitSize is positive and the name contains '?', the first run of '?' is replaced with
 * a zero-padded part index. Without a '?', each rollover reopens the same path. A splitSize of 0
 * or less keeps a single file. Every rollover closes the previous stream, and with overwrite false
 * any existing target file is refused.
 */
package JalraTor;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

class SplitFileOutputStream2 extends OutputStream{
//---------------------------------------------------------------------------------------
	OutputStream out = null;
    private boolean overwrite = false;
    private String fileName = "";

    private long splitSize = 0;
    private long bytesWritten = 0;
    private int fileIndex = 0;
	/**
	 * The first file is opened here, so a name or overwrite problem fails at construction.
	 */
	public SplitFileOutputStream2(String fileName, long splitSize, boolean overwrite) throws ProtocolException{
        this.splitSize = splitSize;
		this.fileName = fileName;
        this.overwrite = overwrite;
		openFile(fileName);
	}

//---------------------------------------------------------------------------------------
    private void openFile( String path) throws ProtocolException{
        try{
            if (out != null) out.close();
        }catch(IOException ex){
            throw new ProtocolException(304,"Error closing file \"" + path + "\".");
        }
        // The byte count is per file and restarts with each part.
        bytesWritten = 0;

        // replace the run of '?' in the name with the zero-padded file index
        if (splitSize > 0 && path.indexOf("?") >= 0){
            // For example, "log???.txt" with fileIndex 7 gives 3 marks and "007", so the name
            // becomes "log007.txt"; index 1234 gives "log1234.txt", because wider indexes are not
            // truncated.
            int qIndex = path.indexOf("?");
            int count = 0;
            for( int pos = qIndex; pos < path.length() && path.charAt(pos) == '?'; pos++) count++;
            String pos = "" + fileIndex;
            while(count > pos.length()){ pos = "0" + pos; }
            path = path.substring(0,qIndex) + pos + path.substring(qIndex + count);
            fileIndex++;
        }

        // The existence check uses the path after substitution, so each numbered part is checked
        // separately.
        boolean exists = new File(path).exists();

        if (!overwrite && exists){
			throw new ProtocolException(8,"File \"" + path + "\" exists and Overwrite is set to false.");
        }

        try{
            out = new BufferedOutputStream(new FileOutputStream(path));
        }catch(IOException ex){
            throw new ProtocolException(3,"Cannot create file \"" + path + "\".");
        }

    }
//---------------------------------------------------------------------------------------
    @Override
    public void write(byte[] buffer) throws IOException {
        write(buffer,0,buffer.length);
    }
//---------------------------------------------------------------------------------------
    @Override
     public void write(byte buffer[], int offset, int length) throws IOException {
        // Argument checks match the OutputStream.write contract; a zero length returns before
        // touching the file.
        if (buffer == null)
		{
		    throw new NullPointerException();
		}
		else if ((offset < 0) || (offset > buffer.length) || (length < 0) ||
					((offset + length) > buffer.length) || ((offset + length) < 0))
		{
	 		throw new IndexOutOfBoundsException();
		}
 		else if (length == 0)
		{
	  		return;
		}

        while (length > 0){
		    int writeLen = length;
			if (splitSize > 0){
				// With splitSize 100, bytesWritten 70 and length 50, it writes 30, rolls over,
				// then writes 20 to the next part; the minimum never exceeds length, so it fits in
				// an int.
				writeLen = (int)Math.min(length,splitSize - bytesWritten);
			}

   			out.write(buffer,offset,writeLen);

		    offset += writeLen;
	        length -= writeLen;
    		bytesWritten += writeLen;

			// A write ending exactly at the limit opens the next part at once, and that file
			// exists even if nothing more is written.
			if (splitSize > 0 && bytesWritten >= splitSize) openFile(fileName);
        }

 	}

//---------------------------------------------------------------------------------------
    @Override
    public void flush() throws IOException {
        out.flush();
    }
//---------------------------------------------------------------------------------------
    @Override
    public void close() throws IOException {
        // Closes only the current part; earlier parts were closed by openFile.
        out.close();
    }
//---------------------------------------------------------------------------------------
    @Override
    public void write(int b) throws ProtocolException {

        // The single-byte write rolls over before writing, while the array write rolls over after
        // filling a part.
        if (splitSize > 0 && bytesWritten >= splitSize) openFile(fileName);

        try{
            out.write(b);
        }catch(IOException ex){
            throw new ProtocolException(3,"Cannot create file \"" + fileName + "\".");
        }

        bytesWritten++;
    }
//---------------------------------------------------------------------------------------
	public int getFileIndex(){
        // Counts the '?' substitutions made so far, which is the number of the next part; it stays
        // 0 when the name has no '?'.
        return fileIndex;
    }
}
