/*
 * Writes gzip-format output: a header with optional file name and comment, the deflated data, and
 * a trailer with the CRC-32 and size of the uncompressed input. Every byte goes through a
 * TeeOutputStream, so it reaches both the target stream and the copy writer. Each write updates
 * the checksum and running size that writeTrailer later emits.
 */
package JalraTor;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;

class GzipOutput extends EncodingOutputStream
{
    //Meta-info (optional)
    long modifiedTime = 0;
    private String fileName = "";
    private String comment = "";
    private String charset = "";
    //Output info
    long uncompressedSize;
    //
    private Crc32Checksum crc = new Crc32Checksum();
    private static byte[] GZIP_MAGIC = {(byte)0x1f, (byte)0x8b};


    void setModifiedMillis(long millis)
    {
        // The gzip MTIME field holds seconds, so milliseconds are divided by 1000.
        this.modifiedTime = millis / 1000;
    }

    public void setFileName(String fileName)
    {
        this.fileName = fileName;
    }

    public void setComment(String comment)
    {
        this.comment = comment;
    }

    GzipOutput(OutputStream s, String charset, ByteArrayWriter copy)
    {
        // The deflate writer sits on top of the tee, so compressed bytes and the raw header and
        // trailer all reach both streams.
        sink = new TeeOutputStream(s, copy);
        writer = new DeflateStreamWriter(sink);
        closed = false;
        uncompressedSize = 0;
        this.charset = charset;
    }

    public GzipOutput(OutputStream s)
    {
        // Empty charset and no copy stream.
        this(s, "", null);
    }

    @Override
    protected void writeHeader()
     throws IOException
    {
        sink.write(GZIP_MAGIC, 0, 2);
        // 8 is the deflate method code in gzip.
        sink.write(8); //compression method
        // 0x08 is FNAME and 0x10 is FCOMMENT; no header CRC flag is set.
        int flag = (0 | 
            (fileName.length() > 0 ? 0x08 : 0) |
            (comment.length() > 0 ? 0x10 : 0));
        //Don't calculate CRC.
        sink.write(flag);
        // Zero means no time was set, so the current time is used instead.
        if (modifiedTime == 0)
            setModifiedMillis(new Date().getTime());
        // Only the low 32 bits fit in the 4-byte MTIME field.
        writeInt((int)(modifiedTime & 0xFFFFFFFFL)); //set meta-info mod time.
        sink.write(0); //extra flags
        sink.write(255); //255 = unknown OS
        //
        //Optional...
        //
        byte[] bytes;
        // The file name comes before the comment, as gzip defines; each string is terminated by a
        // zero byte.
        if (fileName.length() > 0)
        {
            // ASCII charsets use the ASCII conversion; any other charset goes through
            // ByteUtil.toBytes with that charset.
            bytes = ByteUtil.isAsciiCharset(charset) ? ByteUtil.toAsciiBytes(fileName) :
                    ByteUtil.toBytes(fileName, charset);
            sink.write(bytes, 0, bytes.length);
            sink.write(0);
        }
        if (comment.length() > 0)
        {
            bytes = ByteUtil.isAsciiCharset(charset) ? ByteUtil.toAsciiBytes(comment) :
                    ByteUtil.toBytes(comment, charset);
            sink.write(bytes, 0, bytes.length);
            sink.write(0);
        }
    }
    
    @Override
    public void write(byte[] buffer, int offset, int length)
            throws IOException
    {
        super.write(buffer, offset, length);
        // The CRC and size cover the uncompressed bytes the caller passed in, not the deflated
        // output.
        crc.write(buffer, offset, length);
        uncompressedSize += length;
    }
    
    @Override
    protected void writeTrailer()
            throws IOException
    {
        writeInt((int)(crc.getValue() & 0xFFFFFFFFL));
        // ISIZE is the input size modulo 2^32. For example, 5 GiB (5368709120 bytes) is written as
        // 1073741824.
        writeInt((int)(uncompressedSize & 0xFFFFFFFFL));
    }
}
