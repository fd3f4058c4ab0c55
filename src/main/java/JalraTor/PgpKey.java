package JalraTor;

import java.util.Vector;

/**
 * One transferable OpenPGP key (RFC 4880 section 11.1): the primary public or secret key packet,
 * its direct and revocation signatures (as KeyPacketState), its user ids (UserIdPacket, each with
 * its self-signature and certifications) and its subkeys (UserIdEntry, each with its bindings).
 */
class PgpKey extends ElementBase {
    private PublicKeyPacket primaryKey;
    private Vector signatures = new Vector();
    private Vector userIds = new Vector();
    private Vector subkeys = new Vector();

    public PgpKey() {
        this.primaryKey = null;
    }

    public PublicKeyPacket getPrimaryKey() {
        return this.primaryKey;
    }

    public boolean isSecret() {
        return this.primaryKey != null && this.primaryKey.getTag() == 5;
    }

    public Vector getSignatures() {
        return this.signatures;
    }

    public Vector getUserIds() {
        return this.userIds;
    }

    public Vector getSubkeys() {
        return this.subkeys;
    }

    /**
     * Creation time of the primary key in milliseconds since the epoch.
     */
    public long getCreationTime() {
        return this.primaryKey.getCreationTime() * 1000;
    }

    public int getVersion() {
        return this.primaryKey.getVersion();
    }

    public int getBitStrength() {
        return this.primaryKey.getKeyBits();
    }

    /**
     * Appends the primary key's fingerprint: the raw digest, or its hex digits when hex is set.
     */
    public void writeFingerprint(TextBuffer out, boolean hex) {
        TextBuffer digest = new TextBuffer();
        this.primaryKey.encodeBody(digest);
        if (hex) {
            ByteFormatter.toHex(digest.getBytes(), digest.size(), out);
        } else {
            out.appendBuffer(digest);
        }
    }

    public void appendFingerprint(TextBuffer out) {
        this.writeFingerprint(out, true);
    }

    public void appendKeyIdString(TextBuffer out) {
        TextBuffer id = new TextBuffer();
        this.primaryKey.writeKeyId(id);
        ByteFormatter.toHex(id.getBytes(), 8, out);
    }

    /**
     * The low 32 bits of the primary key id.
     */
    public int getKeyIdValue() {
        TextBuffer id = new TextBuffer();
        this.primaryKey.writeKeyId(id);
        byte[] bytes = id.getBytes();
        int value = 0;
        for (int index = 4; index < 8; ++index) {
            value = (value << 8) | (bytes[index] & 0xFF);
        }
        return value;
    }

    /**
     * The last 8 hex digits of the key id.
     */
    public void appendShortKeyId(TextBuffer out) {
        TextBuffer id = new TextBuffer();
        this.appendKeyIdString(id);
        out.append(id.getText().substring(8));
    }

    public void appendAlgorithm(TextBuffer out) {
        out.append(ByteFormatter.publicKeyAlgorithmName(this.primaryKey.getAlgorithm() & 0xFF));
    }

    /**
     * The curve name of an elliptic curve key, empty for other algorithms.
     */
    public String getCurve() {
        int curve = this.primaryKey.getCurveOid();
        return curve == -1 ? "" : ByteFormatter.curveName(curve);
    }

    /**
     * The key flags of the primary user id's self-signature; with includeSubkeys, together with
     * those of each subkey's binding.
     */
    public int getUsageFlags(boolean includeSubkeys) {
        int flags = 0;
        for (int index = 0; index < this.userIds.size(); ++index) {
            UserIdPacket userId = (UserIdPacket)this.userIds.get(index);
            if (userId.isSelfSigned()) {
                Vector list = new Vector();
                userId.collectSignatures(list);
                flags = ((Attribute2)list.get(0)).getKeyUsage();
                break;
            }
        }
        if (includeSubkeys) {
            for (int index = 0; index < this.subkeys.size(); ++index) {
                flags |= ((UserIdEntry)this.subkeys.get(index)).getUsageFlags();
            }
        }
        return flags;
    }

    /**
     * Seconds the key stays valid after its creation, 0 when it does not expire: the primary user
     * id's self-signature for version 4, the packet's own days for older versions.
     */
    public long getValiditySeconds() {
        if (this.primaryKey.getVersion() < 4) {
            return this.primaryKey.getExpireDays() * 86400L;
        }
        for (int index = 0; index < this.userIds.size(); ++index) {
            UserIdPacket userId = (UserIdPacket)this.userIds.get(index);
            if (userId.isSelfSigned()) {
                Vector list = new Vector();
                userId.collectSignatures(list);
                return ((Attribute2)list.get(0)).getKeyExpiration();
            }
        }
        return 0;
    }

    public void appendExpirationDate(TextBuffer out) {
        ByteFormatter.formatExpiration(this.getValiditySeconds(), this.primaryKey.getCreationTime(), out);
    }

    public void appendUserId(TextBuffer out) {
        out.append(this.getPrimaryUserId());
    }

    public void appendCreationDate(TextBuffer out) {
        ByteFormatter.formatDate(this.primaryKey.getCreationTime(), "dd-MMM-yyyy HH:mm:ss", out);
    }

    /**
     * The name of the first user id whose self-signature is current, else of the first user id;
     * empty when the key has none.
     */
    public String getPrimaryUserId() {
        for (int index = 0; index < this.userIds.size(); ++index) {
            UserIdPacket userId = (UserIdPacket)this.userIds.get(index);
            if (userId.isSelfSigned()) {
                return userId.getUserIdName();
            }
        }
        return this.userIds.isEmpty() ? "" : ((UserIdPacket)this.userIds.get(0)).getUserIdName();
    }

    /**
     * keyId is hex, with or without "0x": the last 8 or 16 digits of the key id, or the whole
     * fingerprint, of the primary key or of a subkey. Case is ignored.
     */
    public boolean matchesKeyId(String keyId) {
        String wanted = keyId.trim().toUpperCase();
        if (wanted.startsWith("0X")) {
            wanted = wanted.substring(2);
        }
        if (wanted.length() == 0) {
            return false;
        }
        TextBuffer fingerprint = new TextBuffer();
        this.appendFingerprint(fingerprint);
        TextBuffer id = new TextBuffer();
        this.appendKeyIdString(id);
        if (fingerprint.getText().equalsIgnoreCase(wanted) || id.getText().toUpperCase().endsWith(wanted)) {
            return true;
        }
        for (int index = 0; index < this.subkeys.size(); ++index) {
            UserIdEntry subkey = (UserIdEntry)this.subkeys.get(index);
            if (subkey.getFingerprint().equalsIgnoreCase(wanted) || subkey.getKeyIdString().toUpperCase().endsWith(wanted)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when a user id of the key contains value, ignoring case.
     */
    public boolean matchesUserId(String value) {
        String wanted = value.toLowerCase();
        for (int index = 0; index < this.userIds.size(); ++index) {
            if (((UserIdPacket)this.userIds.get(index)).getUserIdName().toLowerCase().contains(wanted)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True once a key revocation (0x20) made by the key itself verifies.
     */
    public boolean isRevoked() {
        for (int index = 0; index < this.signatures.size(); ++index) {
            KeyPacketState signature = (KeyPacketState)this.signatures.get(index);
            if (signature.getSecretKeyPacket().getSigType() == 0x20) {
                try {
                    signature.checkRevocation(this.primaryKey);
                } catch (ProtocolException e) {
                    continue;
                }
                if (signature.getKeyState() == 2) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Makes target the public form of this key: the public part of each key packet, as public
     * key and public subkey packets, with the same user ids and signatures.
     */
    public void extractPublicKey(PgpKey target) {
        target.primaryKey = publicPart(this.primaryKey, 6);
        target.signatures.clear();
        for (int index = 0; index < this.signatures.size(); ++index) {
            KeyPacketState state = new KeyPacketState();
            state.setPackets(target.primaryKey, ((KeyPacketState)this.signatures.get(index)).getSecretKeyPacket());
            target.signatures.add(state);
        }
        target.userIds.clear();
        for (int index = 0; index < this.userIds.size(); ++index) {
            try {
                target.userIds.add(((UserIdPacket)this.userIds.get(index)).clone());
            } catch (CloneNotSupportedException e) {
                throw new ProtocolException(e);
            }
        }
        target.subkeys.clear();
        for (int index = 0; index < this.subkeys.size(); ++index) {
            UserIdEntry subkey = (UserIdEntry)this.subkeys.get(index);
            UserIdEntry copy = new UserIdEntry(target.primaryKey, publicPart(subkey.getKeyPacket(), 14));
            for (int sig = 0; sig < subkey.getSignatures().size(); ++sig) {
                copy.addSignature((Attribute2)subkey.getSignatures().get(sig));
            }
            target.subkeys.add(copy);
        }
    }

    private static PublicKeyPacket publicPart(PublicKeyPacket key, int tag) {
        PublicKeyPacket copy = new PublicKeyPacket();
        copy.assignFrom(key);
        copy.setTag(tag);
        return copy;
    }

    /**
     * Checks a key signature (direct, revocation or binding) made by signer over packet.
     */
    public boolean verifyKeySignature(PgpKey signer, Attribute2 signature, PublicKeyPacket packet) {
        return signature.verify(signer.primaryKey, packet);
    }

    /**
     * Checks a certification of userId made by signer.
     */
    public boolean verifyUserIdSignature(PgpKey signer, Attribute2 signature, UserIdData userId) {
        return signature.verify(signer.primaryKey, userId);
    }

    /**
     * A revocation certificate: a key that carries a key revocation (0x20) and no user ids.
     */
    public boolean isRevocationCert() {
        if (!this.userIds.isEmpty()) {
            return false;
        }
        for (int index = 0; index < this.signatures.size(); ++index) {
            if (((KeyPacketState)this.signatures.get(index)).getSecretKeyPacket().getSigType() == 0x20) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when a direct key signature names a revoker whose fingerprint ends with keyId (hex).
     */
    public boolean hasRevoker(String keyId) {
        String wanted = keyId.trim().toUpperCase();
        if (wanted.startsWith("0X")) {
            wanted = wanted.substring(2);
        }
        for (int index = 0; index < this.signatures.size(); ++index) {
            byte[] revoker = ((KeyPacketState)this.signatures.get(index)).getSecretKeyPacket().getRevokerFingerprint();
            TextBuffer hex = new TextBuffer();
            ByteFormatter.toHex(revoker, revoker.length, hex);
            if (revoker.length > 0 && wanted.length() > 0 && hex.getText().toUpperCase().endsWith(wanted)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Adds the key revocations of a revocation certificate to this key.
     */
    public void importRevocation(PgpKey revocation) {
        for (int index = 0; index < revocation.signatures.size(); ++index) {
            Attribute2 signature = ((KeyPacketState)revocation.signatures.get(index)).getSecretKeyPacket();
            if (signature.getSigType() == 0x20) {
                this.addKeySignature(signature);
            }
        }
    }

    /**
     * Adds the signatures, user ids and subkeys of other that this key does not hold yet.
     */
    public void mergeFrom(PgpKey other) {
        for (int index = 0; index < other.signatures.size(); ++index) {
            this.addKeySignature(((KeyPacketState)other.signatures.get(index)).getSecretKeyPacket());
        }
        for (int index = 0; index < other.userIds.size(); ++index) {
            UserIdPacket userId = (UserIdPacket)other.userIds.get(index);
            if (this.findUserId(userId.getUserIdName()) == null) {
                try {
                    this.userIds.add(userId.clone());
                } catch (CloneNotSupportedException e) {
                    throw new ProtocolException(e);
                }
            }
        }
        for (int index = 0; index < other.subkeys.size(); ++index) {
            UserIdEntry subkey = (UserIdEntry)other.subkeys.get(index);
            if (this.findSubkey(subkey.getFingerprint()) == null) {
                PublicKeyPacket packet = this.isSecret() ? subkey.getKeyPacket() : publicPart(subkey.getKeyPacket(), 14);
                UserIdEntry copy = new UserIdEntry(this.primaryKey, packet);
                copy.getSignatures().addAll(subkey.getSignatures());
                this.subkeys.add(copy);
            }
        }
    }

    private void addKeySignature(Attribute2 signature) {
        byte[] data = signature.getData();
        for (int index = 0; index < this.signatures.size(); ++index) {
            if (java.util.Arrays.equals(((KeyPacketState)this.signatures.get(index)).getSecretKeyPacket().getData(), data)) {
                return;
            }
        }
        KeyPacketState state = new KeyPacketState();
        state.setPackets(this.primaryKey, signature);
        this.signatures.add(state);
    }

    private UserIdPacket findUserId(String name) {
        for (int index = 0; index < this.userIds.size(); ++index) {
            UserIdPacket userId = (UserIdPacket)this.userIds.get(index);
            if (userId.getUserIdName().equals(name)) {
                return userId;
            }
        }
        return null;
    }

    private UserIdEntry findSubkey(String fingerprint) {
        for (int index = 0; index < this.subkeys.size(); ++index) {
            UserIdEntry subkey = (UserIdEntry)this.subkeys.get(index);
            if (subkey.getFingerprint().equals(fingerprint)) {
                return subkey;
            }
        }
        return null;
    }

    /**
     * Decrypts the secret parts of the primary key and of each secret subkey; a wrong passphrase
     * throws.
     */
    public void unlock(String passphrase) {
        if (this.primaryKey instanceof SecretKeyPacket) {
            ((SecretKeyPacket)this.primaryKey).decryptKey(passphrase);
        }
        for (int index = 0; index < this.subkeys.size(); ++index) {
            PublicKeyPacket packet = ((UserIdEntry)this.subkeys.get(index)).getKeyPacket();
            if (packet instanceof SecretKeyPacket) {
                ((SecretKeyPacket)packet).decryptKey(passphrase);
            }
        }
    }

    /**
     * Applies passphrase to the secret parts read from GPG2 key files.
     */
    public void setPassphrase(String passphrase) {
        if (this.primaryKey instanceof SecretKeyPacket) {
            ((SecretKeyPacket)this.primaryKey).updateKeyRing(passphrase);
        }
        for (int index = 0; index < this.subkeys.size(); ++index) {
            PublicKeyPacket packet = ((UserIdEntry)this.subkeys.get(index)).getKeyPacket();
            if (packet instanceof SecretKeyPacket) {
                ((SecretKeyPacket)packet).updateKeyRing(passphrase);
            }
        }
    }

    public void appendKeyGrip(TextBuffer out) {
        this.primaryKey.writePublicKey(out);
    }

    /**
     * The path of the primary key's file in a GPG2 private-keys directory.
     */
    public void buildKeyFilePath(String directory, TextBuffer out) {
        this.primaryKey.writeKeyFile(directory, out);
    }

    /**
     * Writes the secret primary key to path in the GPG2 private key format.
     */
    public void saveGpg2Key(String path) throws java.io.IOException {
        if (!(this.primaryKey instanceof SecretKeyPacket)) {
            throw new ProtocolException(114, "The secret key is not available in the current key.");
        }
        ((SecretKeyPacket)this.primaryKey).writeKey(path);
    }

    /**
     * Makes this the secret form of publicKey from the GPG2 key file at keyPath; each subkey whose
     * key file stands in directory gets its secret part too.
     */
    public void loadGpg2SecretKey(PgpKey publicKey, String keyPath, String directory) {
        publicKey.extractPublicKey(this);
        this.primaryKey = secretPart(this.primaryKey, 5, keyPath);
        for (int index = 0; index < this.subkeys.size(); ++index) {
            UserIdEntry subkey = (UserIdEntry)this.subkeys.get(index);
            TextBuffer path = new TextBuffer();
            subkey.getKeyPacket().writeKeyFile(directory, path);
            if (ByteFormatter.fileExists(path.getText())) {
                UserIdEntry secret = new UserIdEntry(this.primaryKey, secretPart(subkey.getKeyPacket(), 7, path.getText()));
                secret.getSignatures().addAll(subkey.getSignatures());
                this.subkeys.set(index, secret);
            }
        }
    }

    private static SecretKeyPacket secretPart(PublicKeyPacket key, int tag, String path) {
        SecretKeyPacket secret = new SecretKeyPacket();
        secret.copyFrom(key);
        secret.setTag(tag);
        TextBuffer text = new TextBuffer();
        ByteFormatter.loadFile(path, text);
        secret.loadKeyRing(text.getText());
        return secret;
    }

    /**
     * All packets of the key in their transferable order: primary key, its signatures, each user
     * id with its signatures, each subkey with its signatures.
     */
    private void addPackets(Vector packets) {
        packets.add(this.primaryKey);
        for (int index = 0; index < this.signatures.size(); ++index) {
            packets.add(((KeyPacketState)this.signatures.get(index)).getSecretKeyPacket());
        }
        for (int index = 0; index < this.userIds.size(); ++index) {
            UserIdPacket userId = (UserIdPacket)this.userIds.get(index);
            AbstractPacket name = new AbstractPacket();
            name.setTag(13);
            name.setValue(userId.getUserId().getData(), userId.getUserId().getLength());
            packets.add(name);
            userId.collectSignatures(packets);
        }
        for (int index = 0; index < this.subkeys.size(); ++index) {
            UserIdEntry subkey = (UserIdEntry)this.subkeys.get(index);
            packets.add(subkey.getKeyPacket());
            packets.addAll(subkey.getSignatures());
        }
    }

    /**
     * Adds the key's packets to packets; with publicOnly, those of its public form.
     */
    public static void collectPackets(PgpKey key, boolean publicOnly, Vector packets) {
        if (publicOnly && key.isSecret()) {
            PgpKey publicKey = new PgpKey();
            key.extractPublicKey(publicKey);
            publicKey.addPackets(packets);
        } else {
            key.addPackets(packets);
        }
    }

    public static void encode(PgpKey key, TextBuffer out) {
        Vector packets = new Vector();
        key.addPackets(packets);
        for (int index = 0; index < packets.size(); ++index) {
            ((AbstractPacket)packets.get(index)).writeTo(out);
        }
    }

    public static void writePacket(PgpKey key, TextBuffer out) {
        encode(key, out);
    }

    public static void writePackets(Vector keys, TextBuffer out) {
        for (int index = 0; index < keys.size(); ++index) {
            encode((PgpKey)keys.get(index), out);
        }
    }

    /**
     * Splits length bytes of data into keys, each starting at a primary key packet (tag 6 or 5),
     * and adds one TableInfo2 per key to keys. A key that does not parse is reported in errors
     * and skipped when skipInvalid is set; otherwise its error is thrown.
     */
    public static void parseKeys(byte[] data, int length, Vector keys, boolean skipInvalid, StringList errors) {
        int pos = 0;
        while (pos < length) {
            int start = pos;
            pos = nextPacket(data, pos, length);
            while (pos < length && packetTag(data, pos) != 6 && packetTag(data, pos) != 5) {
                pos = nextPacket(data, pos, length);
            }
            PgpKey key = new PgpKey();
            try {
                key.load(data, start, pos);
            } catch (ProtocolException e) {
                if (!skipInvalid) {
                    throw e;
                }
                errors.add(e.getMessage());
                continue;
            }
            TableInfo2 info = new TableInfo2();
            if (key.isSecret()) {
                info.setSecretKey(key);
            } else {
                info.setPublicKey(key);
            }
            keys.add(info);
        }
    }

    /**
     * Reads the packets from start to end, which must begin with the primary key packet.
     */
    void load(byte[] data, int start, int end) {
        UserIdPacket userId = null;
        UserIdEntry subkey = null;
        int pos = start;
        while (pos < end) {
            int next = nextPacket(data, pos, end);
            byte[] packet = new byte[next - pos];
            System.arraycopy(data, pos, packet, 0, packet.length);
            int tag = packetTag(data, pos);
            if (this.primaryKey == null && tag != 6 && tag != 5) {
                throw new ProtocolException(101, "A key must start with a public or secret key packet.");
            }
            switch (tag) {
                case 5:
                case 6:
                    this.primaryKey = tag == 5 ? new SecretKeyPacket() : new PublicKeyPacket();
                    this.primaryKey.load(packet, packet.length);
                    break;
                case 7:
                case 14:
                    PublicKeyPacket keyPacket = tag == 7 ? new SecretKeyPacket() : new PublicKeyPacket();
                    keyPacket.load(packet, packet.length);
                    subkey = new UserIdEntry(this.primaryKey, keyPacket);
                    this.subkeys.add(subkey);
                    userId = null;
                    break;
                case 13:
                    AbstractPacket name = new AbstractPacket();
                    name.load(packet, packet.length);
                    UserIdData data13 = new UserIdData();
                    data13.setData(name.getBodyBytes(), name.getBodyLength());
                    userId = new UserIdPacket();
                    userId.setUserId(data13);
                    this.userIds.add(userId);
                    subkey = null;
                    break;
                case 2:
                    Attribute2 signature = new Attribute2();
                    signature.setData(packet, packet.length);
                    if (subkey != null) {
                        subkey.addSignature(signature);
                    } else if (userId != null) {
                        if (signature.getSigType() >= 0x10 && signature.getSigType() <= 0x13 && this.isIssuer(signature)) {
                            userId.setSignature(signature, 1);
                        } else {
                            userId.appendSignature(signature, 0);
                        }
                    } else {
                        KeyPacketState state = new KeyPacketState();
                        state.setPackets(this.primaryKey, signature);
                        this.signatures.add(state);
                    }
                    break;
                default:
                    // Trust packets (12) and user attributes (17) are not kept.
                    break;
            }
            pos = next;
        }
    }

    private boolean isIssuer(Attribute2 signature) {
        TextBuffer id = new TextBuffer();
        this.primaryKey.writeKeyId(id);
        return id.equalsBytes(signature.getIssuerKeyId(), 8);
    }

    private static int packetTag(byte[] data, int pos) {
        int first = data[pos] & 0xFF;
        return (first & 0x40) != 0 ? first & 0x3F : (first >> 2) & 0x0F;
    }

    /**
     * The offset just past the packet that starts at pos.
     */
    private static int nextPacket(byte[] data, int pos, int end) {
        int first = data[pos] & 0xFF;
        if ((first & 0x80) == 0 || pos + 1 >= end) {
            throw new ProtocolException(101, "Invalid packet header.");
        }
        int header;
        long body;
        if ((first & 0x40) != 0) {
            int b = data[pos + 1] & 0xFF;
            if (b < 192) {
                header = 2;
                body = b;
            } else if (b < 224) {
                header = 3;
                body = ((b - 192) << 8) + (data[pos + 2] & 0xFF) + 192;
            } else if (b == 255) {
                header = 6;
                body = number(data, pos + 2, 4);
            } else {
                throw new ProtocolException(101, "Partial body lengths are not supported.");
            }
        } else {
            switch (first & 0x03) {
                case 0:
                    header = 2;
                    body = data[pos + 1] & 0xFF;
                    break;
                case 1:
                    header = 3;
                    body = number(data, pos + 1, 2);
                    break;
                case 2:
                    header = 5;
                    body = number(data, pos + 1, 4);
                    break;
                default:
                    header = 1;
                    body = end - pos - 1;
            }
        }
        if (pos + header + body > end) {
            throw new ProtocolException(101, "The packet is shorter than its header says.");
        }
        return (int)(pos + header + body);
    }

    private static long number(byte[] data, int pos, int size) {
        long value = 0;
        for (int index = 0; index < size; ++index) {
            value = (value << 8) | (data[pos + index] & 0xFF);
        }
        return value;
    }
}
