package JalraTor;

import java.io.File;

/**
 * Finds a file that a script names: "~" stands for the root of the scripts, and a relative name
 * is looked for in the folders of the scripts being run, innermost first.
 */
public class StringMatch {
    public String path;

    public StringMatch(String path) {
        this.path = path;
    }

    public static String expandHomePath(RequestContext rc, String path) {
        int tilde = path.indexOf('~');
        if (tilde == -1) {
            return path;
        }
        return StringUtils3.joinPath(rc.runtime.rootPath, path.substring(tilde + 1));
    }

    /**
     * The first folder of the running scripts that holds the name; else the name as given.
     */
    public static StringMatch findMatch(RequestContext rc, String name) {
        for (int i = rc.pathStack.size() - 1; i >= 0; i--) {
            String candidate = StringUtils3.joinPath((String) rc.pathStack.get(i), name);
            if (StringUtils3.fileExists(candidate)) {
                return new StringMatch(candidate);
            }
        }
        return new StringMatch(name);
    }

    /**
     * The path with "~" expanded, or taken relative to dir unless it is absolute.
     */
    public static String resolvePath(RequestContext rc, String dir, String path) {
        if (path.indexOf('~') != -1) {
            return expandHomePath(rc, path);
        }
        if (new File(path).isAbsolute() || dir == null || dir.length() == 0) {
            return path;
        }
        return StringUtils3.joinPath(dir, path);
    }

    /**
     * The text of a script packed with the classes, such as an entry of the driver's jar.
     */
    public static String readResource(String path) throws ConnectorException {
        try {
            return StringUtils3.readResource(path);
        } catch (Exception ex) {
            throw new ConnectorException("rsb:import", "The script " + path + " could not be read: " + ex.getMessage(), ex);
        }
    }
}
