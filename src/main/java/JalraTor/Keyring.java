package JalraTor;

import java.util.Base64;
import java.util.Vector;

/**
 * The keys read from a GPG keyring (a pubring.kbx keybox or a file of key packets, binary or
 * ASCII armored), each held as a PgpKeyPair with its public and, when found, secret part.
 */
class Keyring extends ElementBase {
    private Vector keys = new Vector();
    private BaseSchemaProvider monitor;

    public Keyring() {
        this.monitor = null;
    }

    void setMonitor(BaseSchemaProvider monitor) {
        this.monitor = monitor;
    }

    Vector getKeys() {
        return this.keys;
    }

    /**
     * publicRing is a keybox (or a directory holding pubring.kbx) or a key file; secretRing, when
     * given, is a file of secret keys matched to the public ones; keyDirectory, when given, is the
     * GPG2 private-keys directory each key loads its secret part from.
     */
    void load(String publicRing, String secretRing, String keyDirectory) {
        TextBuffer data = new TextBuffer();
        if (PublicKeyRingParser.hasKeyRing(publicRing)) {
            TextBuffer path = new TextBuffer();
            if (PgpUtil.isDirectory(publicRing)) {
                PgpUtil.combinePath(publicRing, "pubring.kbx", path);
            } else {
                path.set(publicRing);
            }
            PgpUtil.loadFile(path.getText(), data);
            PublicKeyRingParser parser = new PublicKeyRingParser();
            parser.setListener(this.monitor);
            parser.parse(data.getBytes());
            this.keys.addAll(parser.getKeys());
        } else {
            PgpUtil.loadFile(publicRing, data);
            this.loadData(data.getBytes(), data.size());
        }
        if (secretRing != null && secretRing.length() > 0) {
            TextBuffer secret = new TextBuffer();
            PgpUtil.loadFile(secretRing, secret);
            this.addSecretKeys(secret.getBytes(), secret.size());
        }
        if (keyDirectory != null && keyDirectory.length() > 0) {
            for (int index = 0; index < this.keys.size(); ++index) {
                ((PgpKeyPair)this.keys.get(index)).setGpg2KeyDirectory(keyDirectory);
            }
        }
    }

    void loadData(byte[] data, int length) {
        this.parse(data, length, this.keys);
    }

    void loadPair(byte[] publicData, int publicLength, byte[] secretData, int secretLength) {
        if (publicData != null && publicLength > 0) {
            this.loadData(publicData, publicLength);
        }
        if (secretData != null && secretLength > 0) {
            this.addSecretKeys(secretData, secretLength);
        }
    }

    /**
     * A secret key joins the public key with the same fingerprint; one without a public key is
     * added on its own.
     */
    private void addSecretKeys(byte[] data, int length) {
        Vector secretKeys = new Vector();
        this.parse(data, length, secretKeys);
        for (int index = 0; index < secretKeys.size(); ++index) {
            PgpKeyPair secret = (PgpKeyPair)secretKeys.get(index);
            PgpKey key = secret.hasSecretKey() ? secret.getSecretKey() : secret.getPublicKey();
            TextBuffer fingerprint = new TextBuffer();
            key.appendFingerprint(fingerprint);
            PgpKeyPair found = this.findKey(fingerprint.getText());
            if (found == null) {
                this.keys.add(secret);
            } else {
                found.setSecretKey(key);
            }
        }
    }

    private void parse(byte[] data, int length, Vector target) {
        byte[] packets = data;
        if (isArmored(data, length)) {
            packets = dearmor(new String(data, 0, length, java.nio.charset.StandardCharsets.US_ASCII));
            length = packets.length;
        }
        StringList errors = new StringList();
        PgpKey.parseKeys(packets, length, target, true, errors);
        if (this.monitor != null) {
            for (int index = 0; index < errors.size(); ++index) {
                this.monitor.dropTable(errors.get(index));
            }
        }
    }

    private static boolean isArmored(byte[] data, int length) {
        return length >= 10 && new String(data, 0, 10, java.nio.charset.StandardCharsets.US_ASCII).equals("-----BEGIN");
    }

    /**
     * The base64 lines of each armored block, after its header lines and before its checksum.
     */
    private static byte[] dearmor(String text) {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        String[] lines = text.split("\r?\n");
        int index = 0;
        while (index < lines.length) {
            if (!lines[index].startsWith("-----BEGIN")) {
                ++index;
                continue;
            }
            ++index;
            while (index < lines.length && lines[index].trim().length() > 0 && lines[index].contains(":")) {
                ++index;
            }
            StringBuilder body = new StringBuilder();
            while (index < lines.length && !lines[index].startsWith("-----END") && !lines[index].startsWith("=")) {
                body.append(lines[index].trim());
                ++index;
            }
            byte[] block = Base64.getDecoder().decode(body.toString());
            out.write(block, 0, block.length);
        }
        return out.toByteArray();
    }

    /**
     * "*" gives the first key; any other value is matched against key ids, fingerprints and user
     * ids. Null when nothing matches.
     */
    PgpKeyPair findKey(String keyId) {
        for (int index = 0; index < this.keys.size(); ++index) {
            PgpKeyPair key = (PgpKeyPair)this.keys.get(index);
            if ("*".equals(keyId) || key.matchesKeyId(keyId) || key.matchesUserId(keyId)) {
                return key;
            }
        }
        return null;
    }
}
