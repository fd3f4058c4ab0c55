/*
 * Exposes a connection's properties as the value set named "_connection". getValues wraps one
 * property value, or one of three specially handled names, in a single-element Vector. setValue
 * stores only underscore-prefixed keys.
 */
package JalraTor;

import java.io.File;
import java.util.List;
import java.util.Vector;

public class ConnectionOperation implements EngineListener {

    ConnectionContext connection;

    public ConnectionOperation(ConnectionContext connection) {
        this.connection = connection;
    }

    @Override
    public Vector getValues(String s) {

        String result = null;
        // _hashcode and connectionobject come from the connection's hash key and object id rather
        // than its properties; only connectionobject is matched ignoring case.
        if (s.equals("_hashcode")) {
            result = connection.getHashKey();
        } else if (s.equalsIgnoreCase("connectionobject")) {
            result = connection.getConnectionObjectId();
        } else if (s.equals("_defaultlocation")) {
            // A non-empty Location property is used first; otherwise the parent directory of the
            // connection's location is used, and any failure leaves null.
            result = connection.getConnectionProperty("Location");
            if (result == null || result.length() <= 0) {
                try {
                    result = new File(connection.getLocation()).getParent();
                } catch (Exception exp) {
                }
            } else if (result.startsWith("file://")) {
                result = StringUtils3.toFilePath(result);
            }
        } else {
            result = connection.getConnectionProperty(s);
        }

        // A missing value yields null, not an empty Vector.
        if (null == result) {
            return null;
        }

        Vector<String> results = new Vector<String>();
        results.add(result);
        return results;
    }

    @Override
    public String setValue(String key, String value) {

        // _hashcode is excluded so it stays read-only; keys without the underscore are not stored
        // and return null.
        if (key.startsWith("_") && !key.equals("_hashcode")) {
            connection.setProperty(key, (Object)value);
            return value;
        }
        return null;
    }

    @Override
    public String[] getNames() {
        List<String> allProperties = connection.listConnectionPropertyNames();
        // connectionobject is appended because getValues answers it even though it is not a stored
        // property.
        allProperties.add("connectionobject");
        return allProperties.toArray(new String[allProperties.size()]);
    }
    
    @Override
    public String getName() {
        return "_connection";
    }


}
