package JalraTor;

import java.io.IOException;
import java.util.Vector;

/**
 * A subkey of an OpenPGP key: its public or secret subkey packet (tag 14 or 7), the primary key it
 * is bound to, and the signatures over it (subkey bindings 0x18 and revocations 0x28).
 */
class UserIdEntry extends ElementBase {
    private PublicKeyPacket primaryKey;
    private PublicKeyPacket subkey;
    private Vector signatures = new Vector();

    public UserIdEntry(PublicKeyPacket primaryKey, PublicKeyPacket subkey) {
        this.primaryKey = primaryKey;
        this.subkey = subkey;
    }

    public PublicKeyPacket getKeyPacket() {
        return this.subkey;
    }

    public void addSignature(Attribute2 signature) {
        this.signatures.add(signature);
    }

    public Vector getSignatures() {
        return this.signatures;
    }

    /**
     * The newest binding signature, or null when the subkey carries none.
     */
    public Attribute2 getBinding() {
        Attribute2 binding = null;
        for (int index = 0; index < this.signatures.size(); ++index) {
            Attribute2 signature = (Attribute2)this.signatures.get(index);
            if (signature.getSigType() == 0x18 && (binding == null || signature.getCreationTime() > binding.getCreationTime())) {
                binding = signature;
            }
        }
        return binding;
    }

    /**
     * Creation time in seconds since the epoch.
     */
    public long getCreationTime() {
        return this.subkey.getCreationTime();
    }

    /**
     * Seconds the subkey stays valid after its creation, 0 when it does not expire: the binding
     * signature's key expiration for version 4, the packet's own days for older versions.
     */
    public long getValiditySeconds() {
        if (this.subkey.getVersion() < 4) {
            return this.subkey.getExpireDays() * 86400L;
        }
        Attribute2 binding = this.getBinding();
        return binding == null ? 0 : binding.getKeyExpiration();
    }

    /**
     * The low 32 bits of the 8-byte key id.
     */
    public int getKeyId() {
        byte[] id = this.readKeyId();
        int value = 0;
        for (int index = 4; index < 8; ++index) {
            value = (value << 8) | (id[index] & 0xFF);
        }
        return value;
    }

    public String getKeyIdString() {
        TextBuffer hex = new TextBuffer();
        PgpUtil.toHex(this.readKeyId(), 8, hex);
        return hex.getText();
    }

    private byte[] readKeyId() {
        TextBuffer id = new TextBuffer();
        this.subkey.writeKeyId(id);
        return id.getBytes();
    }

    public String getFingerprint() {
        TextBuffer fingerprint = new TextBuffer();
        this.writeFingerprint(fingerprint);
        TextBuffer hex = new TextBuffer();
        PgpUtil.toHex(fingerprint.getBytes(), fingerprint.size(), hex);
        return hex.getText();
    }

    /**
     * Appends the raw fingerprint digest.
     */
    public void writeFingerprint(TextBuffer out) {
        this.subkey.encodeBody(out);
    }

    public int getAlgorithmId() {
        return this.subkey.getAlgorithm() & 0xFF;
    }

    public int getBitStrength() {
        return this.subkey.getKeyBits();
    }

    /**
     * The key flags of the newest binding signature; 0 when there is none.
     */
    public int getUsageFlags() {
        Attribute2 binding = this.getBinding();
        return binding == null ? 0 : binding.getKeyUsage();
    }

    /**
     * True once a subkey revocation made by the primary key verifies.
     */
    public boolean isRevoked() {
        for (int index = 0; index < this.signatures.size(); ++index) {
            Attribute2 signature = (Attribute2)this.signatures.get(index);
            if (signature.getSigType() == 0x28 && signature.verify(this.primaryKey, this.subkey)) {
                return true;
            }
        }
        return false;
    }

    public void appendKeyGrip(TextBuffer out) {
        this.subkey.writePublicKey(out);
    }

    /**
     * Writes the secret subkey to path in the GPG2 private key format.
     */
    public void saveGpg2Key(String path) throws IOException {
        if (!(this.subkey instanceof SecretKeyPacket)) {
            throw new ProtocolException(114, "The secret key is not available in the current key.");
        }
        ((SecretKeyPacket)this.subkey).writeKey(path);
    }
}
