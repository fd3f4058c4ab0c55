package JalraTor;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

/**
 * Reads a Kerberos configuration file (krb5.conf) and reports its tree to a Logger2: debug opens
 * a "[section]" or a "name = {" group (whose name info gave just before), info and error give the
 * name and the value of a "name = value" line, and close ends the group or section.
 */
class Krb5ConfigParser {
    private final Logger2 sink;

    Krb5ConfigParser(Logger2 sink) {
        this.sink = sink;
    }

    void parse(String path) throws IOException, ConnectorException {
        try (Reader reader = new InputStreamReader(new FileInputStream(path), StandardCharsets.UTF_8)) {
            parse(reader);
        }
    }

    private void parse(Reader source) throws IOException, ConnectorException {
        BufferedReader reader = new BufferedReader(source);
        int depth = 0;
        int number = 0;
        String line;
        while ((line = reader.readLine()) != null) {
            number++;
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#") || line.startsWith(";")) {
                continue;
            }
            if (line.startsWith("[") && line.endsWith("]")) {
                for (; depth > 0; depth--) {
                    sink.close();
                }
                sink.debug(line.substring(1, line.length() - 1).trim());
                depth = 1;
            } else if (line.equals("}")) {
                if (depth < 2) {
                    throw syntaxError(number, line);
                }
                sink.close();
                depth--;
            } else {
                int eq = line.indexOf('=');
                if (depth == 0 || eq <= 0) {
                    throw syntaxError(number, line);
                }
                String name = line.substring(0, eq).trim();
                String value = line.substring(eq + 1).trim();
                sink.info(name);
                if (value.equals("{")) {
                    sink.debug(null);
                    depth++;
                } else {
                    sink.error(value);
                }
            }
        }
        for (; depth > 0; depth--) {
            sink.close();
        }
    }

    private static ConnectorException syntaxError(int number, String line) {
        return new ConnectorException("CoreException", "Syntax error in the Kerberos configuration at line " + number + ": " + line);
    }
}
