package JalraTor;

/**
 * Asks a key for the key packet that serves a use (key flags: 2 signs, 4 and 8 encrypt), by key
 * ID or "*" for the first that fits, and receives that packet with its key material: the public
 * key, or the unlocked secret key.
 */
class SignatureRequest {
    private String keyId;
    private int usage;
    private PublicKeyPacket keyPacket;
    private Object key;

    public SignatureRequest(String keyId, int usage) {
        this.keyId = keyId;
        this.usage = usage;
    }

    public String getKeyId() {
        return this.keyId;
    }

    public int getUsage() {
        return this.usage;
    }

    public PublicKeyPacket getKeyPacket() {
        return this.keyPacket;
    }

    public Object getKey() {
        return this.key;
    }

    public void setKey(PublicKeyPacket keyPacket, Object key) {
        this.keyPacket = keyPacket;
        this.key = key;
    }
}
