/*
 * Holds a key packet and a signature packet and tracks a numeric key state, mainly to check a
 * revocation signature against a key. setPackets loads both packets and resets the state to 1;
 * checkRevocation then moves it to 0, 2 or 4. Several getters fall back to fixed defaults when the
 * signature packet (the secretKeyPacket field) is empty. The hex getters reuse per-instance
 * buffers.
 */
package JalraTor;

import java.io.IOException;

class KeyPacketState extends ElementBase implements Cloneable {
    private PublicKeyPacket publicKeyPacket = new PublicKeyPacket();
    private Attribute2 secretKeyPacket = new Attribute2();
    private int keyState;
    private TextBuffer fingerprintBuffer = new TextBuffer();
    private TextBuffer revocationBuffer = new TextBuffer();

    public KeyPacketState() {
        this.keyState = 1;
        this.secretKeyPacket.reset();
        this.publicKeyPacket.reset();
    }

    /**
     * publicKey may be null, which keeps the current key packet; signature must not be null
     * because its data is read. A key packet that is not tag 5 or 7 is loaded into the existing
     * instance.
     */
    void setPackets(PublicKeyPacket publicKey, Attribute2 signature) {
        if (publicKey != null) {
            // tags 5 and 7 carry secret key material, which only a SecretKeyPacket reads
            if (publicKey.getTag() == 5 || publicKey.getTag() == 7) {
                this.publicKeyPacket = new SecretKeyPacket();
            }
            this.publicKeyPacket.load(publicKey.getData(), publicKey.getLength());
        }

        this.secretKeyPacket.load(signature.getData(), signature.getLength());
        this.keyState = 1;
    }

    public boolean isVersion4() {
        return this.secretKeyPacket.getKeyFlags() == 32;
    }

    public Attribute2 getSecretKeyPacket() {
        return this.secretKeyPacket;
    }

    public PublicKeyPacket getPublicKeyPacket() {
        return this.publicKeyPacket;
    }

    public long getCreationTime() {
        // With an empty signature packet, the current time is used in place of a creation time.
        return PacketUtil.isEmpty(this.secretKeyPacket) ? PgpUtil.currentTime() : this.secretKeyPacket.getCreationTime();
    }

    public int getKeyLength() {
        return PacketUtil.isEmpty(this.secretKeyPacket) ? 1 : this.secretKeyPacket.getKeyAlgorithm();
    }

    public int getKeyAlgorithm() {
        return PacketUtil.isEmpty(this.secretKeyPacket) ? 2 : this.secretKeyPacket.getHashAlgorithm();
    }

    public int getKeyFlags() {
        return PacketUtil.isEmpty(this.secretKeyPacket) ? 31 : this.secretKeyPacket.getKeyFlags();
    }

    public String getFingerprintHex() {
        // The shared buffer is cleared first, so each call returns only the latest fingerprint.
        this.fingerprintBuffer.clear();
        TextBuffer fingerprint = new TextBuffer();
        fingerprint.assign(this.secretKeyPacket.getFingerprint());
        PgpUtil.toHex(fingerprint.getBuffer(), fingerprint.getLength(), this.fingerprintBuffer);
        return this.fingerprintBuffer.getText();
    }

    public int getKeyState() {
        return this.keyState;
    }

    public void setKeyState(int keyState) {
        this.keyState = keyState;
    }

    public void writeIssuerKeyId(TextBuffer buffer) {
        buffer.write(this.secretKeyPacket.getIssuerKeyId(), 8);
    }

    public String getRevocationHex() {
        this.revocationBuffer.clear();
        PgpUtil.toHex(this.secretKeyPacket.getIssuerKeyId(), 8, this.revocationBuffer);
        return this.revocationBuffer.getText();
    }

    public int getKeyId() {
        return this.secretKeyPacket.getKeyId();
    }

    public void writeSignedData(TextBuffer buffer) {
        buffer.writeAll(this.secretKeyPacket.getSignedData());
    }

    public void encodePublicKey(String password, TextBuffer buffer) {
        this.publicKeyPacket.encode(password, buffer);
    }

    public void writePublicKey(TextBuffer buffer) {
        this.publicKeyPacket.writeTo(buffer);
    }

    /**
     * Other tags leave the key untouched; the cast relies on setPackets having installed a
     * SecretKeyPacket for these tags.
     */
    public void unlockSecretKey(String passphrase) throws IOException {
        // tags 5 and 7 carry secret key material
        if (this.publicKeyPacket.getTag() == 5 || this.publicKeyPacket.getTag() == 7) {
            ((SecretKeyPacket) this.publicKeyPacket).decryptKey(passphrase);
        }

    }

    public boolean isCreatedBefore(long time) {
        // The comparison is strict, so equal times give false.
        return this.secretKeyPacket.getCreationTime() > time;
    }

    public void checkRevocation(PublicKeyPacket key) {
        // States 2 and 4 are final: once either is reached, later calls change nothing.
        if (this.keyState != 2 && this.keyState != 4) {
            if (PacketUtil.isEmpty(this.secretKeyPacket)) {
                this.keyState = 4;
            } else {
                TextBuffer keyId = new TextBuffer();
                key.writeKeyId(keyId);
                // Only a signature whose 8-byte issuer key id equals this key's id is verified. A
                // failed check throws ProtocolException 119 and leaves the state unchanged, while
                // a different issuer sets state 0.
                if (keyId.equalsBytes(this.secretKeyPacket.getIssuerKeyId(), 8)) {
                    if (!this.secretKeyPacket.verify(key, this.publicKeyPacket)) {
                        throw new ProtocolException(119, "Revocation signature is not valid.");
                    }

                    this.keyState = 2;
                } else {
                    this.keyState = 0;
                }
            }

        }
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        KeyPacketState copy = new KeyPacketState();
        // setPackets resets the state to 1, so the state is copied after it.
        copy.setPackets(this.publicKeyPacket, this.secretKeyPacket);
        copy.setKeyState(this.keyState);
        return copy;
    }
}
