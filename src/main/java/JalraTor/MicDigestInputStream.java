/*
 * Wraps an input stream so that a preamble is read first and every byte, preamble included, is fed
 * to a message digest chosen by number. Reads go through a 64 KiB buffer, and each refill hashes
 * the block just read from the wrapped stream. When that stream reports its end, the digest is
 * finished once. If an output directory was set through setVerificationData beforehand, an XML
 * file with the formatted MIC and MDN options is also written. getDigest and formatMic return a
 * value only after the end has been reached.
 */
package JalraTor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class MicDigestInputStream extends InputStream
{
  private InputStream input           = null;
  private int         algorithm       = 0;
  private MessageDigester digester        = null;

  private int         readPosition    = 0;
  private int         dataLength      = 0;
  private boolean     finished        = false;
  /**
   * Holds the preamble first and then each block read from the wrapped stream; readPosition and
   * dataLength mark the unread part.
   */
  private byte[]      buffer          = new byte[65536];
  /**
   * Null until end of stream, and stays null when no digester was created.
   */
  private byte[]      digest          = null;

  private String outputDir = "";
  private String originalMdnOptions = "";
  private String outputFileName = "";
  private String customData = "";


  public MicDigestInputStream(InputStream input, String preamble, int algorithm)
  {
    this.input = input;
    this.algorithm = algorithm;
    initDigest();

    // A non-empty preamble is made to end with a blank line: "A\r\n" gains one CRLF and "A" gains
    // two. An empty preamble is left as is.
    if (preamble.length() > 0)
    {
      if (! preamble.endsWith("\r\n\r\n"))
      {
          if(preamble.endsWith("\r\n")){
              preamble = preamble + "\r\n";
          }else{
              preamble = preamble + "\r\n\r\n";
          }
      }
    }

    byte[] preambleRaw = ByteUtil.toBytes(preamble);
    // The preamble is hashed and copied in before any read, so it is both part of the digest and
    // the first data returned. It must fit in the 65536-byte buffer.
    updateDigest(preambleRaw);

    System.arraycopy(preambleRaw, 0, buffer, 0, preambleRaw.length);
    dataLength = preambleRaw.length;
  }

  public void setVerificationData(String outputDir, String originalMdnOptions, String outputFileName, String customData)
  {
    this.outputDir = outputDir;
    this.originalMdnOptions = originalMdnOptions;
    this.outputFileName = outputFileName;
    this.customData = customData;
  }

  public byte[] getDigest()             { return digest; }
  public byte[] getDigestEncoded()
  {
    return (digest == null) ? null : ByteUtil.encode(digest, false);
  }

  @Override
  public int read()
    throws IOException
  {
    if (readPosition >= dataLength) fillBuffer();
    // Zero or -1 from the refill means the wrapped stream has ended.
    if (dataLength <= 0) return -1;
    return (buffer[readPosition++] & 0xff);
  }


  @Override
  public int read(byte[] b)
    throws IOException
  {
    return read(b, 0, b.length);
  }


  @Override
  public int read(byte[] b, int offset, int length)
    throws IOException
  {
    // The first byte is read through read(), so -1 is returned only when nothing at all is left.
    // After that, copying stops early at the end and the count read so far is returned.
    int count = read();
    if (count == -1) return -1;
    b[offset] = (byte)count;
    int i = 1;
    while (i < length)
    {
      if (readPosition >= dataLength) fillBuffer();
      if (dataLength <= 0) break;

      int copyLength = Math.min(length - i, dataLength - readPosition);
      MapUtil.arrayCopy(buffer, readPosition, b, offset + i, copyLength);
      i += copyLength;
      readPosition += copyLength;
    }
    return i;
  }


  @Override
  public int available()
    throws IOException
  {
    // Reports only the wrapped stream's count, not bytes still waiting in the buffer, such as the
    // preamble.
    return input.available();
  }


  @Override
  public void close()
    throws IOException
  {
    input.close();
  }


  private void fillBuffer()
    throws IOException
  {
    // Each refill overwrites the buffer, so it is only called once the previous block has been
    // fully read.
    dataLength = input.read(buffer, 0, buffer.length);
    readPosition = 0;
    // Blocks are hashed as they arrive from the wrapped stream, before the caller reads them; at
    // the end, the digest is finished instead.
    if (dataLength <= 0) writeMdnData();
    else updateDigestRange(buffer, 0, dataLength);
  }


  // algorithm: 1 sha1, 2 md5, 3 sha-224, 4 sha-256, 5 sha-384, 6 sha-512
  private void initDigest()
    throws ProtocolException
  {
    try {
      // MD5 is not created when FIPS-compliant mode is on, and an unlisted number creates no
      // digester either. In both cases no digest or MIC is produced.
      if (algorithm == 2 && !(SettingsBase.useFipsCompliantApi))
        digester = new MessageDigester("md5");
      if (algorithm == 1)
        digester = new MessageDigester("sha1");
      if (algorithm == 4)
        digester = new MessageDigester("sha-256");
      if (algorithm == 5)
        digester = new MessageDigester("sha-384");
      if (algorithm == 6)
        digester = new MessageDigester("sha-512");
      if (algorithm == 3)
        digester = new MessageDigester("sha-224");

      if (digester != null) digester.reset();
    }
    catch (Exception ex) { throw new ProtocolException(10220, "Unknown crypto error: " + ProtocolException.messageOf(ex)); }
  }


  private void updateDigest(byte[] data)
    throws ProtocolException
  {
      if (digester != null) {
          digester.update(data);
      }
  }


  private void updateDigestRange(byte[] data, int offset, int length)
    throws ProtocolException
  {
      if (digester != null) {
          digester.update(data, offset, length);
      }
  }


  private void writeMdnData()
    throws ProtocolException
  {
    // The flag makes the finish happen only once, even though every read past the end refills
    // again.
    if (finished) return;
    finished = true;

    if (digester != null) digest = digester.digest();

    // The verification file is written only when an output directory was set, and CustomData is
    // added only when it is not empty.
    if (!outputDir.equals(""))
    {
      StringBuffer mdnData = new StringBuffer();
      mdnData.append("<AsyncMDNVerificationData>\n");
      mdnData.append("<OriginalContentMIC>" + formatMic() + "</OriginalContentMIC>\n");
      mdnData.append("<OriginalMDNOptions>" + originalMdnOptions + "</OriginalMDNOptions>\n");
      if (!ByteUtil.isEmpty(customData))
      {
        mdnData.append("<CustomData>" + customData + "</CustomData>\n");
      }
      mdnData.append("</AsyncMDNVerificationData>\n");

      File file = new File(outputDir, outputFileName);
      byte[] mdnDataBytes = ByteUtil.toBytes(mdnData.toString());

      FileOutputStream fos = null;
      try
      {
        fos = new FileOutputStream(file);
        fos.write(mdnDataBytes, 0, mdnDataBytes.length);
      }
      catch (IOException ex)
      {
        // A failed write is raised as ProtocolException 10614, while a failure on close is
        // ignored.
        throw new ProtocolException(ex, 10614, ProtocolException.messageOf(ex));
      }
      finally
      {
        try { if (fos != null) fos.close(); } catch (IOException ex) { }
      }
    }
  }

  public String formatMic()
  {
    String result = "";
    if (digest != null)
    {
      // Gives the encoded digest, then the algorithm name such as ", sha-256", then CRLF. Every
      // algorithm that creates a digester has a suffix here. Without a digest the result is empty.
      result += ByteUtil.bytesToString(getDigestEncoded());
      if (algorithm == 2)
        result += ", md5\r\n";
      else if (algorithm == 1)
        result += ", sha1\r\n";
      else if (algorithm == 4)
        result += ", sha-256\r\n";
      else if (algorithm == 5)
        result += ", sha-384\r\n";
      else if (algorithm == 6)
        result += ", sha-512\r\n";
      else if (algorithm == 3)
        result += ", sha-224\r\n";
    }

    return result;
  }
}
