package JalraTor;

/**
 * The SSID command of an OFTP session: who starts it, with what password, exchange buffer size,
 * credit, restart and authentication, as it is written to a packet and read back from one.
 * Protocol versions 1, 2 and 3 are the release levels 3 (1.3), 4 (1.4) and 5 (2.0).
 */
class SsidCommand {

    private static final String SEND_RECEIVE_CODES = "BSR";

    private int protocolVersion = 3;
    private String ssidCode = "";
    private String password = "";
    private int bufferSize = 99999;
    private int connectionType = 0;
    private String restartSupported = "N";
    private int creditCount = 999;
    private boolean secureAuthentication = false;

    public int getProtocolVersion() {
        return protocolVersion;
    }

    public void setProtocolVersion(int value) {
        protocolVersion = value;
    }

    public String getSsidCode() {
        return ssidCode;
    }

    public void setSsidCode(String value) {
        ssidCode = value == null ? "" : value;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String value) {
        password = value == null ? "" : value;
    }

    public int getBufferSize() {
        return bufferSize;
    }

    public void setBufferSize(int value) {
        bufferSize = value;
    }

    /**
     * 0 both sends and receives, 1 only sends, 2 only receives.
     */
    public int getConnectionType() {
        return connectionType;
    }

    public void setConnectionType(int value) {
        if (value < 0 || value >= SEND_RECEIVE_CODES.length()) {
            throw new ProtocolException(202, "Invalid connection type: " + value + ".");
        }
        connectionType = value;
    }

    public String getRestartSupported() {
        return restartSupported;
    }

    public void setRestartSupported(String value) {
        restartSupported = "Y".equalsIgnoreCase(value) ? "Y" : "N";
    }

    public int getCreditCount() {
        return creditCount;
    }

    public void setCreditCount(int value) {
        creditCount = value;
    }

    public boolean isSecureAuthentication() {
        return secureAuthentication;
    }

    public void setSecureAuthentication(boolean value) {
        secureAuthentication = value;
    }

    /**
     * Writes the command, from its code X to the closing carriage return.
     */
    public void write(PacketBuffer packet) {
        packet.writeString("X");
        packet.writeNumber(protocolVersion + 2, 1, "Protocol level");
        packet.writeField(ssidCode, 25, "SSID code");
        packet.writeField(password, 8, "Password");
        packet.writeNumber(bufferSize, 5, "Exchange buffer size");
        packet.writeString(SEND_RECEIVE_CODES.substring(connectionType, connectionType + 1));
        packet.writeString("N");
        packet.writeString(restartSupported);
        packet.writeString("N");
        packet.writeNumber(creditCount, 3, "Credit");
        if (protocolVersion >= 3) {
            packet.writeString(secureAuthentication ? "Y" : "N");
            packet.writeField("", 4, "Reserved");
        } else {
            packet.writeField("", 5, "Reserved");
        }
        packet.writeField("", 8, "User data");
        packet.writeByte(ControlCodes.FIELD_END);
    }

    /**
     * Reads the command whose code X stands at offset.
     */
    public void parse(byte[] buffer, int offset) {
        if (buffer.length < offset + 60 || buffer[offset] != 'X') {
            throw new ProtocolException(671, "Invalid SSID command.");
        }
        try {
            protocolVersion = Integer.parseInt(ByteUtil.readString(buffer, offset + 1, 1)) - 2;
            bufferSize = Integer.parseInt(ByteUtil.readString(buffer, offset + 35, 5).trim());
            creditCount = Integer.parseInt(ByteUtil.readString(buffer, offset + 44, 3).trim());
        } catch (NumberFormatException e) {
            throw new ProtocolException(671, "Invalid SSID command: " + e.getMessage());
        }
        ssidCode = ByteUtil.readString(buffer, offset + 2, 25).trim();
        password = ByteUtil.readString(buffer, offset + 27, 8).trim();
        int type = SEND_RECEIVE_CODES.indexOf(buffer[offset + 40]);
        connectionType = type < 0 ? 0 : type;
        restartSupported = buffer[offset + 42] == 'Y' ? "Y" : "N";
        secureAuthentication = protocolVersion >= 3 && buffer[offset + 47] == 'Y';
    }
}
