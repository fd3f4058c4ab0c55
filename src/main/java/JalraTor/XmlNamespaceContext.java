/*
 * Per-element namespace state for XML handling: an element id, two namespace lists that exportTo
 * and lookupNamespace pass to KeyValueStore, and a list of used names kept free of duplicates by
 * markUsed. reset empties all lists and sets the id to -1.
 */
package JalraTor;

class XmlNamespaceContext {

    private int elementId;

    private StringList elementNamespaces = new StringList();

    private StringList declaredNamespaces = new StringList();

    private StringList usedNamespaces = new StringList();

    public XmlNamespaceContext() {
        reset();
    }

    public void reset() {
        usedNamespaces.clear();
        elementId = -1;
        elementNamespaces.clear();
        declaredNamespaces.clear();
    }

    public int getElementId() {
        return elementId;
    }

    public void setElementId(int value) {
        this.elementId = value;
    }

    public void exportTo(KeyValueStore namespaces) {
        namespaces.copyNames(elementNamespaces);
        namespaces.copyMissingValues(declaredNamespaces);
    }

    public boolean lookupNamespace(String prefix, TextBuffer value) {
        return KeyValueStore.lookupIn(
                elementNamespaces, declaredNamespaces, prefix, value);
    }

    /**
     * Compares through TextBuffer.equalsValue rather than String.equals, scanning every entry.
     */
    public boolean isUsed(String name) {
        TextBuffer prefix = new TextBuffer();
        prefix.setValue(name);
        for (int i = 0; i < usedNamespaces.size(); i++) {
            if (prefix.equalsValue(usedNamespaces.getItem(i))) {
                return true;
            }
        }

        return false;
    }

    /**
     * Adding only when absent keeps each name once, which is why unmarkUsed can stop after one
     * removal.
     */
    public void markUsed(String name) {
        if (!isUsed(name)) {
            usedNamespaces.add(name);
        }
    }

    public int usedCount() {
        return usedNamespaces.size();
    }

    /**
     * Scans from the end and removes only the last matching entry; an absent name is ignored.
     */
    public void unmarkUsed(String name) {
        TextBuffer prefix = new TextBuffer();
        prefix.setValue(name);
        for (int i = usedNamespaces.size() - 1; i >= 0; i--) {
            if (prefix.equalsValue(usedNamespaces.getItem(i))) {
                usedNamespaces.removeAt(i);
                break;
            }
        }
    }

    /**
     * Replaces the target's contents with a copy of the used names in order.
     */
    public void copyUsedTo(StringList values) {
        values.clear();
        for (int i = 0; i < usedNamespaces.size(); i++) {
            values.add(usedNamespaces.getItem(i));
        }
    }

    /**
     * Example output: "XmlElementId:-1 UsedNS:<list> EleNS:<list>"; declared namespaces are not
     * included.
     */
    @Override
    public String toString() {
        TextBuffer msg = new TextBuffer();
        msg.setValue("XmlElementId:");
        msg.append(this.elementId + "");
        msg.append(" UsedNS:");
        msg.append(usedNamespaces.toString());
        msg.append(" EleNS:");
        msg.append(this.elementNamespaces.toString());
        return msg.toString();
    }

}
