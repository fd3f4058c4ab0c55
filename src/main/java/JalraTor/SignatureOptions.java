package JalraTor;

/**
 * What a key needs to start a signature (the signature type, 0 for a binary document) and what it
 * hands back: the signature packet to complete and the hash that the signed data goes through.
 */
class SignatureOptions {
    private int signatureType;
    private Attribute2 signature;
    private CryptoFacade hash;

    public SignatureOptions(int signatureType) {
        this.signatureType = signatureType & 0xFF;
    }

    public int getSignatureType() {
        return this.signatureType;
    }

    public Attribute2 getSignature() {
        return this.signature;
    }

    public void setSignature(Attribute2 signature) {
        this.signature = signature;
    }

    public CryptoFacade getHash() {
        return this.hash;
    }

    public void setHash(CryptoFacade hash) {
        this.hash = hash;
    }
}
