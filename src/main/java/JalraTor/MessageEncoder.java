package JalraTor;

import java.util.Vector;

/**
 * One HTTP/2 stream as its HEADERS frames see it: the header fields to send, and the HPACK state
 * of the connection, which every stream of the connection shares.
 */
class MessageEncoder {
    public Vector headers = new Vector();
    private Session session;

    public MessageEncoder(Session session) {
        this.session = session;
    }

    public Session getSession() {
        return session;
    }

    /**
     * The HPACK state of one HTTP/2 connection: a dynamic table for each direction, the table size
     * last set by SETTINGS_HEADER_TABLE_SIZE, and the comma-separated header names that are never
     * indexed. Log lines go to the connection's settings.
     */
    static class Session {
        private HpackDynamicTable encoderTable = new HpackDynamicTable();
        private HpackDynamicTable decoderTable = new HpackDynamicTable();
        private int headerTableSize = 4096;
        private String connectionHeaders;
        private RestClient config;

        public Session(RestClient config, String connectionHeaders) {
            this.config = config;
            this.connectionHeaders = connectionHeaders == null ? "" : connectionHeaders;
        }

        public HpackDynamicTable getEncoderTable() {
            return encoderTable;
        }

        public HpackDynamicTable getDecoderTable() {
            return decoderTable;
        }

        public int getHeaderTableSize() {
            return headerTableSize;
        }

        public void setHeaderTableSize(int headerTableSize) {
            this.headerTableSize = headerTableSize;
        }

        public String getConnectionHeaders() {
            return connectionHeaders;
        }

        public void log(String message, String logType) {
            if (config != null) {
                config.logMessage(message, logType);
            }
        }
    }
}
