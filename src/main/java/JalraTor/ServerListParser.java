package JalraTor;

import java.util.ArrayList;
import java.util.List;

/**
 * Parses a list of servers separated by commas or semicolons, each "host", "host:port" or, for an
 * IPv6 address, "[address]:port"; a server without a port of its own takes the default port.
 */
class ServerListParser {
    private final String text;
    private final int defaultPort;
    private final List<ServerAddress> servers = new ArrayList<>();

    ServerListParser(String text, int defaultPort) {
        this.text = text;
        this.defaultPort = defaultPort;
    }

    void parse() throws DataFormatException {
        servers.clear();
        for (String item : text.split("[,;]")) {
            String entry = item.trim();
            if (entry.isEmpty()) {
                continue;
            }
            String host = entry;
            String port = null;
            if (entry.startsWith("[")) {
                int close = entry.indexOf(']');
                if (close < 0) {
                    throw new DataFormatException("The server '" + entry + "' is invalid.");
                }
                host = entry.substring(1, close);
                String rest = entry.substring(close + 1).trim();
                if (rest.startsWith(":")) {
                    port = rest.substring(1);
                } else if (!rest.isEmpty()) {
                    throw new DataFormatException("The server '" + entry + "' is invalid.");
                }
            } else if (entry.indexOf(':') == entry.lastIndexOf(':') && entry.indexOf(':') >= 0) {
                host = entry.substring(0, entry.indexOf(':')).trim();
                port = entry.substring(entry.indexOf(':') + 1);
            }
            int value = port == null ? defaultPort : StringUtils3.parseInt(port, -1);
            if (host.isEmpty() || value < 0) {
                throw new DataFormatException("The server '" + entry + "' is invalid.");
            }
            servers.add(new ServerAddress(host, value));
        }
    }

    ServerAddress[] getServers() {
        return servers.toArray(new ServerAddress[0]);
    }
}
