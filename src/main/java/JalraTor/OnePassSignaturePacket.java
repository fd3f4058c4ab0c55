package JalraTor;

/**
 * OnePassSignaturePacket：
 * 
 * **********************************************************************************************
 * +---------------+
 * |Version Number |  <--- 1 byte
 * +---------------+
 * :               :
 * +---------------+
 * | Signature Type|  <--- 1 byte
 * +---------------+
 * | Hash Algorithm|  <--- 1 byte
 * +---------------+
 * |PK algorithm   |  <--- 1 byte
 * +---------------+
 * :               :
 * +---------------+
 * | key ID        |  <--- 8 byte
 * +---------------+
 * :               :
 * +---------------+
 * | nested        |  <--- 1 byte
 * +---------------+
 * ***********************************************************************************************
 * 
 * Version Number: Currently version 3.
 * 
 * Signature Type: Signature type, as described above.
 * 
 * Hash Algorithm: Hash algorithm, as described above.
 * 
 * Public-key Algorithm: Public key algorithm, as described above.
 * 
 * Key ID: Eight-octet Key ID of signer.
 * 
 * A number zero (0) if the following Signature packet is a part of a
 * signature group and there are more One-Pass Signature packets
 * about to follow or a number one (1) if this One-Pass Signature
 * packet is the last in a group and the following packet is the
 * Signature packet that matches this One-Pass Signature.
 *
 */
public class OnePassSignaturePacket extends AbstractPacket
{
  private int version;
  private int signatureType;
  private int publicKeyAlgorithm;
  private int hashAlgorithm;
  private TextBuffer keyId = new TextBuffer();
  private boolean nested;

  public OnePassSignaturePacket()
{
    // Defaults: tag 4, version 3, type 0, public-key algorithm 1, hash 2, not nested.
    setPacketTag(4);
    this.version = 3;
    this.signatureType = 0;
    this.publicKeyAlgorithm = 1;
    this.hashAlgorithm = 2;
    this.nested = false;
  }

  public int getVersion()
{
    // Getters parse the body lazily before returning a field.
    ensureParsed();

    return this.version;
  }

  public int getSignatureType()
{
    ensureParsed();

    return this.signatureType;
  }

  public void setSignatureType(int value)
{
    // Only a real change marks the packet modified.
    if (this.signatureType != value)
{
      this.signatureType = value;
      markModified();
    }
  }

  public int getPublicKeyAlgorithm()
{
    ensureParsed();

    return this.publicKeyAlgorithm;
  }

  public void setPublicKeyAlgorithm(int value)
{
    if (this.publicKeyAlgorithm != value)
{
      this.publicKeyAlgorithm = value;
      markModified();
    }
  }

  public int getHashAlgorithm()
{
    ensureParsed();

    return this.hashAlgorithm;
  }

  public void setHashAlgorithm(int value)
{
    if (this.hashAlgorithm != value)
{
      this.hashAlgorithm = value;
      markModified();
    }
  }

  public byte[] getKeyId()
{
    ensureParsed();

    return this.keyId.toBytes();
  }

  public void setKeyId(byte[] value, int count)
{
    if (!this.keyId.contentEquals(value, count))
{
      this.keyId.assign(value, count);
      markModified();
    }
  }

  public boolean isNested()
{
    ensureParsed();

    return this.nested;
  }

  public void setNested(boolean value)
{
    if (this.nested != value)
{
      this.nested = value;
      markModified();
    }
  }

  @Override
  protected void writeBody(TextBuffer outputStream)
    throws ProtocolException
{
    // Field order on the wire: version, signature type, hash, public-key algorithm, key ID, nested
    // flag. readBody must use the same order.
    writeInt(outputStream, this.version, 1);

    writeInt(outputStream, this.signatureType, 1);
    writeInt(outputStream, this.hashAlgorithm, 1);
    writeInt(outputStream, this.publicKeyAlgorithm, 1);

    // An empty key ID cannot be written and raises error 114.
    if (this.keyId.length() <= 0)
{
      throw new ProtocolException(114, PgpUtil.errorMessage(114));
    }

    writeBytes(outputStream, this.keyId.toBytes(), this.keyId.length());

    // The wire byte is inverted: nested is written as 0, not nested as 1.
    writeInt(outputStream, this.nested ? 0 : 1, 1);
  }

  @Override
  protected void readBody()
    throws ProtocolException
{
    this.version = readInt(1);

    // Only version 3 is accepted; other versions raise error 108 before any further field is read.
    if (this.version != 3)
{
      throw new ProtocolException(108, "Unsupport version of One-Pass Signature Packet.");
    }
{
      this.signatureType = readInt(1);
      this.hashAlgorithm = readInt(1);
      this.publicKeyAlgorithm = readInt(1);

      // Cleared first so readInto replaces any earlier key ID instead of extending it.
      this.keyId.clear();
      readInto(this.keyId);

      // A 0 byte reads as nested, matching the inverted value in writeBody.
      this.nested = (readInt(1) == 0);
    }
  }

  @Override
  public String toString()
{
    // The base toString fills description, and fields are appended to it.
    super.toString();

    description.append("\r\n\tVersion: ");
    description.appendInt(getVersion());
    description.append("\r\n\tSignature Type: ");
    description.appendInt(getSignatureType());
    description.append(", ");
    description.append(PgpUtil.signatureTypeName(getSignatureType()));
    description.append("\r\n\tHash Algorithm: ");
    description.append(PgpUtil.hashAlgorithmName(getHashAlgorithm()));
    description.append("\r\n\tPublic-key Algorithm: ");
    description.append(PgpUtil.publicKeyAlgorithmName(getPublicKeyAlgorithm()));
    description.append("\r\n\tKeyId: ");
    // The key ID is shown as hex through PgpUtil.appendHex, which is given the length 8.
    PgpUtil.appendHex(getKeyId(), 8, description);
    description.append("\r\n\tNested: ");
    description.append(isNested() ? "True" : "False");

    return description.getText();
  }
}
