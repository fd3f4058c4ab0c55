/*
 * Holds one attribute: its name, value bytes, a cached string form and a modification op, plus an
 * optional DirectoryConnection that drives conversions. With a context set and the matching
 * conversion enabled, getDecodedBytes turns binary GUID or SID values into text bytes, and
 * setEncodedBytes parses such text back to binary before storing it. A GUID conversion applies to
 * names ending in "GUID" and a SID conversion to names ending in "Sid". Without a context, for
 * other names or for empty bytes, the bytes pass through unchanged. getEncoding reports UTF8 once
 * the context's protocol version is 3 or higher.
 */
package JalraTor;

public class AttributeValue extends ElementBase
{
  private static final String EMPTY_VALUE = "";
  private int modOp;
  private String name;
  private byte[] bytes;
  /**
   * Only the String-taking constructor fills this; the byte-based constructors and setBytes leave
   * it null, so getStringValue returns null whenever the bytes did not come from a string.
   */
  private String stringValue;
  /**
   * May be null, which turns off every GUID and SID conversion and makes getEncoding defer to the
   * base class.
   */
  private DirectoryConnection context;

  public AttributeValue()
  {
    this("", "", 0);
  }

  public AttributeValue(String name)
  {
    this(name, EMPTY_VALUE, 0);
  }

  public AttributeValue(String name, String value)
  {
    this(name, value, 0);
  }

  public AttributeValue(String name, String value, int modOp)
  {
    this(name, ByteUtil.toBytes(value), modOp);
    // Has to follow the delegated call, because that constructor sets stringValue to null.
    this.stringValue = value;
  }

  public AttributeValue(String name, byte[] bytes, int modOp)
  {
    this((DirectoryConnection) null, name, bytes, modOp);
  }

  public AttributeValue(DirectoryConnection context, String name, byte[] bytes, int modOp)
  {
    this.stringValue = null;
    this.context = context;
    this.modOp = modOp;
    this.name = name;
    this.bytes = bytes;
  }

  public int getModOp()
  {
    return this.modOp;
  }

  public String getName()
  {
    return this.name;
  }

  public byte[] getBytes()
  {
    return this.bytes;
  }

  /**
   * Runs the decoding path and turns raw GUID or SID bytes into text bytes.
   */
  public byte[] getDecodedBytes()
  {
    return decodeBytes(getBytes());
  }

  public String getStringValue()
  {
    return this.stringValue;
  }

  public void setModOp(int value) throws ProtocolException
  {
    // Only 0, 1 and 2 are accepted; any other value throws ProtocolException 202 and leaves modOp
    // as it was, while the constructors store modOp without this check.
    if ((value >= 0) && (value <= 2))
    {
      this.modOp = value;
    } 
    else 
    {
      throw new ProtocolException(202, "Invalid ModOp value.");
    }
  }

  public void setName(String value)
  {
    this.name = value;
  }

  public void setBytes(byte[] value)
  {
    this.bytes = value;
    // Clearing the cached string stops getStringValue from returning text that no longer matches
    // the new bytes.
    this.stringValue = null;
  }

  public void setEncodedBytes(byte[] bytes)
  {
    // The conversion reads the current name and context, so set both before calling this.
    setBytes(encodeBytes(bytes));
  }

  public void setContext(DirectoryConnection context)
  {
    this.context = context;
  }

  private byte[] decodeBytes(byte[] bytes)
  {
    // Starts as the input array, so any case that converts nothing returns the original bytes.
    byte[] value = bytes;      

    try
    {
      if (context != null && !ByteUtil.isNullOrEmpty(name) && bytes != null && bytes.length > 0)
      {
        // The match uses endsWith and is case-sensitive, so "objectGuid" is not converted.
        if (context.isGuidConversionEnabled() && name.endsWith("GUID"))
        {
          value = context.encodeString(ByteUtil.formatGuid(bytes));
        }
        else if (context.isSidConversionEnabled() && name.endsWith("Sid") && bytes.length >= 8)
        {
          // SID layout: byte 0 is the revision, byte 1 the sub-authority count, bytes 2 to 7 a
          // big-endian identifier authority, then 4-byte little-endian sub-authorities; e.g. 01 02
          // 00 00 00 00 00 05 15 00 00 00 20 00 00 00 gives "S-1-5-21-32".
          int pos = 0;
          String sid = "S";
          
          // Get Revision
          sid += "-" + bytes[pos++];

          // Get # Sub-Authorities
          int subAuthorityCount = bytes[pos++];

          // Get Identifier Authority (big-endian)
          sid += "-" + ByteUtil.readBigEndian(bytes, pos, 6);
          pos += 6;

          // Get Sub-Authorities (little-endian)
          for (int i = 0; i < subAuthorityCount; ++i)
          {
            sid += "-" + ByteUtil.readLittleEndian(bytes, pos, 4);
            pos += 4;
          }

          value = context.encodeString(sid);
        }
      }
    }
    catch (Exception e) { }

    // Exceptions from the conversion are swallowed, so the caller gets the raw bytes instead of an
    // error.
    return value;
  }

  private byte[] encodeBytes(byte[] bytes)
  {
    byte[] value = bytes; 

    try
    {
      if (context != null && !ByteUtil.isNullOrEmpty(name) && bytes != null && bytes.length > 0)
      {
        if (context.isGuidConversionEnabled() && name.endsWith("GUID"))
        {
          value = ByteUtil.parseGuid(context.decodeString(bytes));
        }
        else if (context.isSidConversionEnabled() && name.endsWith("Sid"))
        {
          // The text must begin with "S" and carry at least a revision and an authority to be
          // converted; otherwise value remains the input.
          String[] parts = ByteUtil.split(context.decodeString(bytes), "-", true, true);
          if (parts != null && parts.length >= 3 && parts[0].equals("S"))
          {
            // Parts beyond "S", the revision and the authority are sub-authorities; "S-1-5-21-32"
            // has 5 parts, so the count is 2 and the array is 8 + 4 × 2 = 16 bytes.
            int subAuthorityCount = parts.length - 3;
            value = new byte[8 + (4 * subAuthorityCount)];
            
            // Get Revision
            value[0] = (byte)(Integer.parseInt(parts[1]) & 0xFF);

            // Get # Sub-Authorities
            value[1] = (byte)subAuthorityCount;

            // Get Identifier Authority (big-endian)
            long identifierAuthority = ByteUtil.parseLong(parts[2]);
            // Writes the low 48 bits of the authority big-endian into bytes 2 to 7, the reverse of
            // decodeBytes; e.g. 5 gives 00 00 00 00 00 05.
            value[2] = (byte)((identifierAuthority >> 0x28) & 0xFF);
            value[3] = (byte)((identifierAuthority >> 0x20) & 0xFF);
            value[4] = (byte)((identifierAuthority >> 0x18) & 0xFF);
            value[5] = (byte)((identifierAuthority >> 0x10) & 0xFF);
            value[6] = (byte)((identifierAuthority >> 0x08) & 0xFF);
            value[7] = (byte)((identifierAuthority >> 0x00) & 0xFF);

            // Get Sub-Authorities (little-endian)
            for (int i = 0; i < subAuthorityCount; ++i)
            {
              // Each sub-authority's low 32 bits go little-endian at offset 8 + 4i; e.g. 21 at i =
              // 0 fills bytes 8 to 11 with 15 00 00 00.
              long subAuthority = ByteUtil.parseLong(parts[3 + i]);
              value[8 + (i * 4)] = (byte)((subAuthority >> 0x00) & 0xFF);
              value[8 + (i * 4) + 1] = (byte)((subAuthority >> 0x08) & 0xFF);
              value[8 + (i * 4) + 2] = (byte)((subAuthority >> 0x10) & 0xFF);
              value[8 + (i * 4) + 3] = (byte)((subAuthority >> 0x18) & 0xFF);
            }
          }
        }
      }
    }
    catch (Exception e) { }

    return value;
  }

  @Override
  public Object clone() throws CloneNotSupportedException
  {
    return super.clone();
  }

  @Override
  public String getEncoding()
  {
    String value = null;
    // Without a context, or below version 3, the base class chooses the encoding.
    if (context != null && context.getProtocolVersion() >= 0x03)
    {
      value = "UTF8";
    }
    else
    {
      value = super.getEncoding();
    }
    return value;
  }
}
