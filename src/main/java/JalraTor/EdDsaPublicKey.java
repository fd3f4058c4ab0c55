/*
 * Wraps raw EdDSA public key bytes together with their KeyParams as a java.security.PublicKey. The
 * array given to the constructor is stored and returned by getKeyBytes without copying, and
 * getEncoded packs it into a PublicKeyInfo whose algorithm identifier is looked up from the
 * parameter name. Equality and hashing depend on the key bytes alone.
 */
package JalraTor;

import java.security.PublicKey;

class EdDsaPublicKey implements PublicKey {
    private byte[] keyBytes;
    private KeyParams params;
    
    /**
     * Constructor.
     *
     * @param params key parameters
     */
    public EdDsaPublicKey(byte[] keyBytes, final KeyParams params) {
        this.params = params;
        this.keyBytes = keyBytes;
    }
    
    public int getKeySize() {
    	// Size in bits from the byte count, so 32 bytes give 256; a null array gives 0.
    	return this.keyBytes == null ? 0 : this.keyBytes.length * 8;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public byte[] getEncoded() {
    	PublicKeyInfo publicKeyInfo = new PublicKeyInfo();
    	// The identifier comes from KeyAlgorithms using the params name, so params must be
    	// non-null here.
    	publicKeyInfo.algorithm = KeyAlgorithms.identifierFor(params.getName());
    	publicKeyInfo.keyData = this.keyBytes;
        return publicKeyInfo.encode();
    }
    
    /**
     * get key parameters.
     *
     * @return key parameters
     */
    public KeyParams getParams() {
        return params;
    }
    
    public byte[] getKeyBytes() {
    	return this.keyBytes;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getAlgorithm() {
        return "EdDSA";
    }
    
	/* (non-Javadoc)
	 * @see java.security.Key#getFormat()
	 */
	@Override
	public String getFormat() {
		return "";
	}

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof EdDsaPublicKey)) {
            return false;
        }
        EdDsaPublicKey other = (EdDsaPublicKey)obj;
        // Only the key bytes are compared; two keys with equal bytes but different params count as
        // equal.
        return ByteQueue.bytesEqual(this.getKeyBytes(), other.getKeyBytes());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        // Hash of the key bytes, consistent with equals.
        return java.util.Arrays.hashCode(this.keyBytes);
    }
}
