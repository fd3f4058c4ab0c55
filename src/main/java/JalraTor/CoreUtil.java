package JalraTor;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Helpers shared by the OData writers: names as they stand in a URL, and the multiplicity of a
 * relationship.
 */
class CoreUtil {
    /**
     * The name percent-encoded for a URL path or fragment, spaces as %20.
     */
    public static String escapeName(String name) {
        if (name == null) {
            return "";
        }
        try {
            return URLEncoder.encode(name, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            return name;
        }
    }

    /**
     * 0 for a relationship to many entities ("*", "many" or a Collection(...) type), 2 for
     * zero or one ("0..1"), and 1 for exactly one.
     */
    public static int multiplicity(String type) {
        String t = type == null ? "" : type.trim().toLowerCase();
        if (t.equals("*") || t.equals("many") || t.startsWith("collection(")) {
            return 0;
        }
        if (t.equals("0..1")) {
            return 2;
        }
        return 1;
    }
}
