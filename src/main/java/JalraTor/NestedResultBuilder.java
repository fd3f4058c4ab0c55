/*
 * Extends the result builder so that, during parse events, it tracks each row's element path in
 * pathBuilder, adding array indexes as "[n]" segments. Element text and attributes are then
 * matched against mapping keys. loadMappings first scans the keys to set three flags and build a
 * table of aliases without "[0]". emitValue and emitAttribute resolve aliases, try index-suffixed
 * keys for repeating arrays, and otherwise collect the values. startElement builds the path and
 * flushes the element's attributes, and endElement pops it. An exception caught in either is kept
 * in error and makes later start and end events do nothing.
 */
package JalraTor;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Result builder that tracks element paths so that nested arrays and
 * attributes are matched against the mappings.
 */
public class NestedResultBuilder extends ResultBuilder {
    /**
     * Set when any mapping key has a '[' after its first character; it enables the indexed-key
     * lookup in emitValue and emitAttribute.
     */
    protected boolean hasIndexedKeys = false;
    /**
     * Set whenever loadMappings records an entry in firstIndexAliases.
     */
    protected boolean hasFirstIndex = false;
    /**
     * Set when a key, minus its '@' part, ends with ']'. It makes emitValue and emitAttribute also
     * try the path with the current index appended.
     */
    protected boolean hasRepeatingArray = false;
    protected PathBuilder pathBuilder;
    protected StringBuilder pathText;
    /**
     * Maps a key with "[0]" removed to the key as written, so paths built without that index still
     * find the mapping.
     */
    protected Hashtable<String, String> firstIndexAliases = new Hashtable<String, String>();

    public NestedResultBuilder(OperationContext ctx) throws ConnectorException {
        super(ctx);
        pathBuilder = new PathBuilder(pathConfig);
        pathText = pathBuilder.getBuffer();
    }

    @Override
    public void loadMappings(Hashtable mappingList) throws ConnectorException {
        // The base class loads the mappings first; the loop then derives flags and aliases from
        // their keys.
        super.initMappings(mappingList, false);
        String newKey;
        if (useMappings) {
            for (Enumeration e = mappings.keys(); e.hasMoreElements(); ) {
                String key = (String) e.nextElement();
                String remainder = "";
                // The part from the first '@' on is split off and re-attached to both sides of an
                // alias.
                int i = key.indexOf('@');
                if (i > 0) {
                    remainder = key.substring(i);
                    key = key.substring(0, i);
                }

                if (!hasRepeatingArray && key.endsWith("]"))
                    hasRepeatingArray = true;

                int idx = key.indexOf('[');
                if (idx > 0) {
                    hasIndexedKeys = true;
                    // For example, "/json/a[0]/b" stores the alias "/json/a/b" pointing to
                    // "/json/a[0]/b". For a key that also ends in "[0]", that ending is dropped
                    // from the target.
                    if (key.indexOf("[0]") < (key.length() - 3)) {
                        hasFirstIndex = true;
                        newKey = StringUtils3.replace(key, "[0]", "");
                        if (key.endsWith("[0]"))
                            key = key.substring(0, key.length() - 3);
                        firstIndexAliases.put(newKey + remainder, key + remainder);
                    }
                }
            }
        }
    }

    /**
     * Document path at the start of the current element.
     */
    protected String currentPath = "";

    /**
     * Set once the path of the current element is ready; enables
     * flushPending() to emit the attributes.
     */
    private boolean rowPending = false;

    /**
     * Called by the parser when a new element is encountered.
     */
    @Override
    public void startElement(String name, String uri, String qName,
                             boolean nil) {
        if (error != null) return;
        rowPending = false;
        // Taken before the base class handles the element, and used below for the array check.
        currentPath = documentPath.toString();
        super.startElement(name, uri, qName, nil);
        // No element path is tracked outside a row.
        if (!result.inRow()) return;

        try {
            //Below the row path: add the element, otherwise restart from the document path.
            if (pathBuilder.length() > result.getRowPath().length()) {
                //Inside an array: prefix the element with its index.
                if ((indexStack.indexAt(indexStack.depth() - 2) > 0)
                        && (currentPath.length() > result.getRowPath().length())
                        && ((activeArray != null) || arrayPaths.containsKey(currentPath)))
                    pathBuilder.appendRaw("[" + indexStack.indexAt(indexStack.depth() - 2) + "]/" + elementName);
                else
                    pathBuilder.push(elementName);
            } else {
                pathBuilder.clear();
                pathBuilder.appendRaw(documentPath.toString());
            }
            // Attributes are emitted through flushPending only once the element path is final.
            rowPending = true;
            flushPending();
        } catch (Exception e) {
            // Errors are stored rather than thrown from the parser callback; later start and end
            // events then return early.
            error = e;
        }
    }

    /**
     * Called by the parser when an element ends.
     */
    @Override
    public void endElement(String tagName, String uri, String qName,
                           boolean nil) {
        if (error != null) return;
        try {
            super.endElement(tagName, uri, qName, nil);
            // Pops the last path segment after the base class has handled the end tag.
            pathBuilder.pop();
        } catch (Exception e) {
            error = e;
        }
    }

    private ArrayList<String> pendingNames = new ArrayList<String>();
    private ArrayList<String> pendingValues = new ArrayList<String>();

    @Override
    protected void flushPending() throws ConnectorException {
        // Outside rows, the base class handles attributes.
        if (!result.inRow()) {
            super.flushPending();
            return;
        }

        // Nothing is emitted until startElement has set the element path.
        if (!rowPending) return;
        int size = attributes.count();
        for (int i = 0; i < size; i++) {
            String path;
            //This handles the 'inline' arrays.
            if ((indexStack.current() > 0) && (documentPath.length() > result.getRowPath().length())
                    && arrayPaths.containsKey(documentPath.toString())) {
                pathBuilder.pushIndex(indexStack.current());
                pathBuilder.pushAttribute(attributes.nameAt(i));
                path = pathBuilder.toString();
                //Pop off the attribute and the index.
                pathBuilder.pop();
                pathBuilder.pop();
            } else {
                pathBuilder.pushAttribute(attributes.nameAt(i));
                path = pathBuilder.toString();
                pathBuilder.pop();
            }

            // Each attribute is registered under its built path before its value is emitted.
            super.registerAttribute(path, i);
            emitAttribute(path, attributes.nameAt(i), attributes.valueAt(i));
        }
    }

    @Override
    protected void writeValue(String val) throws ConnectorException {
        emitValue(val, false);
    }

    @Override
    protected void emitValue(String val, boolean attributeValue) throws ConnectorException {
        String actualPath = pathBuilder.toString();

        // An alias maps a path without "[0]" to the mapping key as written.
        if (hasFirstIndex && firstIndexAliases.containsKey(actualPath))
            actualPath = firstIndexAliases.get(actualPath);

        //Handle repeating arrays.
        if (hasRepeatingArray) {
            // For example, "/json/a/b" at index 3 is also tried as "/json/a/b[3]".
            String newPath = actualPath + "[" + (indexStack.current()) + "]";
            if (mappings.containsKey(newPath))
                result.putMappedValue(newPath, (String) mappings.get(newPath), omitText ? null : textBuffer.toString());
        }

        // Attribute values stop after the repeating-array check.
        if (attributeValue) return;

        // A matched indexed key stores the mapped value and returns; bracketed paths are also
        // passed to the base class.
        if (hasIndexedKeys && mappings.containsKey(actualPath)) {
            result.putMappedValue(actualPath, (String) mappings.get(actualPath), omitText ? null : textBuffer.toString());
            if (actualPath.indexOf('[') > 0)
                super.emitValue(val, true);
            return;
        }

        // In a row, mapped paths go to the base class as plain values. Unmapped paths are stored
        // under their own path, with null text when omitText is set.
        if (collectValues && (result.inRow())) {
            if (useAllPaths && documentPath.isMapped()) {
                super.emitValue(val, false);
                return;
            }
            if (useMappings && mappings.containsKey(actualPath)) {
                super.emitValue(val, false);
                return;
            }

            result.putValue(actualPath, omitText ? null : textBuffer.toString());
        }
        super.emitValue(val, true);
    }

    @Override
    protected void emitAttribute(String path, String attrName, String value) throws ConnectorException {
        if (hasFirstIndex && firstIndexAliases.containsKey(path)) path = firstIndexAliases.get(path);

        //Handle inline arrays.
        if (hasRepeatingArray) {
            // The index goes before the '@', so "/json/a@id" at index 2 is tried as
            // "/json/a[2]@id".
            String newPath = path.substring(0, path.lastIndexOf('@')) + "[" + (indexStack.current()) + "]@" + attrName;
            if (mappings.containsKey(newPath))
                result.putMappedValue(newPath, (String) mappings.get(newPath), value);
        }

        if (hasIndexedKeys && mappings.containsKey(path)) {
            result.putMappedValue(path, (String) mappings.get(path), value);
            if (path.indexOf("[") > 0) {
                // The attribute is pushed onto documentPath only to read the full path and is
                // popped straight after, leaving documentPath as it was.
                documentPath.pushAttribute(attrName);
                String fullPath = documentPath.toString();
                documentPath.pop();
                super.addAttributeValue(fullPath, attrName, value, true);
            }
            return;
        }

        // If no indexed key matched, a row collects the value under its path; outside rows, mapped
        // mode hands it to the base class with the full document path.
        if (collectValues && (result.inRow())) {
            result.putValue(path, value);
        } else if (useMappings) {
            documentPath.pushAttribute(attrName);
            String fullPath = documentPath.toString();
            documentPath.pop();
            super.addAttributeValue(fullPath, attrName, value, true);
        }
    }
}
