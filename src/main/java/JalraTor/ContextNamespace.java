/*
 * Exposes the items of a RequestContext as a row named '_context'. Its attribute names are the
 * context's item keys filtered by a wildcard pattern, and an attribute value is one item flattened
 * into a comma-separated string. Writes are limited to two output settings. derive makes a copy
 * bound to the same context with a new pattern.
 */
package JalraTor;

import java.util.Enumeration;
import java.util.Vector;

class ContextNamespace extends RowKey {
    public static final String CONTEXT_KEY = "_context";
    /**
     * Wildcard that getAttributeNames applies to item keys; it is '*' until derive replaces it.
     */
    public String pattern;
    private RequestContext context;
    
    public ContextNamespace(final RequestContext ctx) {
        this.pattern = "*";
        this.context = null;
        this.context = ctx;
        this.name = "_context";
    }
    
    @Override
    public RowKey derive(final String root, final boolean valueScope) {
        final ContextNamespace ret = new ContextNamespace(this.context);
        ret.pattern = root;
        return ret;
    }
    
    @Override
    public String getAttribute(final String name, final boolean forcePath) throws ConnectorException {
        if (name.equals("_context")) {
            return "CONTEXT";
        }
        final RowKey ctxValue = this.context.findItem(name);
        String ctxStr = "";
        if (ctxValue != null) {
            // Flattens the item's attributes: single values become key=value and repeated values
            // are numbered from 1, all joined with commas. An item with a=1 and b holding x and y
            // gives a=1,b#1=x,b#2=y. A missing item gives the empty string, and null values become
            // empty.
            final Vector<String> keys = (Vector<String>)ctxValue.getAttributeNames("*");
            for (int i = 0; i < keys.size(); ++i) {
                if (i != 0) {
                    ctxStr = String.valueOf(ctxStr) + ",";
                }
                final String key = keys.get(i);
                final int numValues = ctxValue.getAttributeCount(key);
                if (numValues <= 1) {
                    String infoValue = ctxValue.getAttribute(key);
                    if (infoValue == null) {
                        infoValue = "";
                    }
                    ctxStr = String.valueOf(ctxStr) + key + "=" + infoValue;
                }
                else {
                    for (int x = 1; x <= numValues; ++x) {
                        if (x != 1) {
                            ctxStr = String.valueOf(ctxStr) + ",";
                        }
                        String infoValue = ctxValue.getAttributeAt(key, x);
                        if (infoValue == null) {
                            infoValue = "";
                        }
                        ctxStr = String.valueOf(ctxStr) + key + "#" + x + "=" + infoValue;
                    }
                }
            }
        }
        return ctxStr;
    }
    
    @Override
    public Vector getAttributeNames(String pat, final boolean withDetail) {
        if (pat == null) {
            pat = "*";
        }
        final Vector<String> keys = new Vector<String>();
        final Enumeration it = this.context.getItems().keys();
        while (it.hasMoreElements()) {
            final String key = (String) it.nextElement();
            // A key is listed only if it matches both the requested pattern and this namespace's
            // own pattern.
            if (StringUtils3.matches(pat, key) && StringUtils3.matches(this.pattern, key)) {
                keys.add(key);
            }
        }
        return keys;
    }
    
    @Override
    public void setAttribute(final String key, final String value) throws ConnectorException {
        // The key must contain 'settings:', and the remainder after that prefix is lowercased, so
        // 'settings:OutputFormat' and 'settings:outputformat' both set outputFormat; any other
        // setting name is rejected.
        if (key.indexOf("settings:") == -1) {
            throw new ConnectorException("rsb:context", "You can only change the settings using the context object.");
        }
        final String defKey = StringUtils3.toLower(key.substring("settings:".length()));
        if (defKey.equals("outputformat")) {
            this.context.settings.outputFormat = value;
        }
        else {
            if (!defKey.equals("outputformatoptions")) {
                throw new ConnectorException("rsb:context", "Invalid setting " + key);
            }
            this.context.settings.outputFormatOptions = value;
        }
    }
}
