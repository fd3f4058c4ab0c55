/*
 * Holds the fields of a hello handshake message and parses them from a byte array. parse reads the
 * version, 32 random bytes, the session id, the cipher suite list, the compression methods and an
 * optional extension block, then advances the caller's offset past what it read.
 * getSupportedVersions answers from extension type 43 when it is present and otherwise derives a
 * list from version.
 */
package JalraTor;

import java.util.Vector;

/**
 * Hello Message
 */
class HelloMessage {
    public int version;

    public byte[] random;

    public byte[] sessionId;

    public int[] cipherSuites;

    public byte[] compressionMethods;

    public Vector extensions;   // IntShortPacket

    public HelloMessage() {
        version = 0;
        random = SettingsBase.EMPTY_BYTES;
        sessionId = SettingsBase.EMPTY_BYTES;
        cipherSuites = new int[0];
        compressionMethods = new byte[0];
        extensions = new Vector();
    }

    /**
     * offset is a one-element array that serves as an in-out position.
     */
    public void parse(byte[] data, int[] offset) {
        PacketBuffer3 buff = new PacketBuffer3(data, offset[0], data.length - offset[0]);
        version = buff.readUnsignedShort();
        random = buff.readBytes(32);
        int sessionIdLength = buff.readByte();
        sessionId = buff.readBytes(sessionIdLength);
        // The length prefix counts bytes and each suite takes two, so a prefix of 6 gives three
        // suites.
        cipherSuites = new int[buff.readUnsignedShort() / 2];
        for (int i = 0; i < cipherSuites.length; i++) {
            cipherSuites[i] = buff.readUnsignedShort();
        }

        compressionMethods = new byte[buff.readByte()];
        for (int i = 0; i < compressionMethods.length; i++) {
            compressionMethods[i] = buff.readByte();
        }

        // The extension block is optional; fewer than two remaining bytes means there is none.
        if (buff.remaining() >= 2) {
            int len = buff.readUnsignedShort();
            while (len > 0) {
                IntShortPacket extension = new IntShortPacket();
                extension.type = buff.readUnsignedShort();
                extension.data = buff.readBytes(buff.readUnsignedShort());
                // Each extension takes a two-byte type, a two-byte length and its data, so a block
                // length of 10 holding one 6-byte extension reaches 0 and ends the loop.
                len -= 4 + extension.data.length;
                extensions.add(extension);
            }

        }

        // The buffer's position is relative to offset[0], so adding it moves the caller past this
        // message.
        offset[0] += buff.getPosition();
    }

    /**
     * Returns the first extension of the given type, or null when none matches.
     */
    public static IntShortPacket findExtension(Vector v, int type) {
        for (int i = 0; i < v.size(); i++) {
            IntShortPacket extension = (IntShortPacket) v.get(i);
            if (extension.type == type) {
                return extension;
            }
        }

        return null;
    }

    public int[] getSupportedVersions() {
        IntShortPacket extension = findExtension(extensions, 43);
        if (extension != null) {
            return extension.readShorts();
        } else {
            // Without the extension, the list runs down to 768 from the smaller of version and
            // 771, so 772 gives 771, 770, 769, 768, and a version below 768 gives an empty list.
            if (version >= 771) {
                return new int[]{771, 770, 769, 768};
            } else if (version == 770) {
                return new int[]{770, 769, 768};
            } else if (version == 769) {
                return new int[]{769, 768};
            } else if (version == 768) {
                return new int[]{768};
            } else {
                return new int[]{};
            }
        }
    }
}
