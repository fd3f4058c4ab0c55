package JalraTor;

/**
 * Sequence element (tag 48) holding the encryption algorithm followed by the encrypted data, in that
 * order for both decoding and encoding.
 */
class Pkcs8EncryptedPrivateKeyInfo extends BerElement {
	
  EncryptionAlgorithmIdentifier encryptionAlgorithm = new EncryptionAlgorithmIdentifier();
  ByteArrayElement encryptedData = new ByteArrayElement();
	
  public Pkcs8EncryptedPrivateKeyInfo() {
    expectedTag = 48;
  }  

  /**
   * Returns the position reached so far; when a part is unfinished, decoding stops there so it can
   * be resumed.
   */
  @Override
  protected int decodeContent(byte[] data, int offset) {
    int count;
    
    count = encryptionAlgorithm.decodeFrom(data, offset);
    if (!encryptionAlgorithm.finished) {
    	return count;
    }

    // The encrypted data starts at the offset where the algorithm ended.
    count = encryptedData.decodeFrom(data, count);
    if (!encryptedData.finished) {
    	return count;
    }

    return skipEndOfContents(data, count);
  }
  
  @Override
  public void encodeTo(DerWriter writer) throws ProtocolException {
	
    // The content is written to a temporary writer first; the tag is written after the data so
    // writeTag can use the final content.
    DerWriter temp = new DerWriter();
    encryptionAlgorithm.encodeTo(temp);
    encryptedData.encodeTo(temp);

    temp.wrap(expectedTag);
    writer.write(temp.toByteArray());
  }
  
}
