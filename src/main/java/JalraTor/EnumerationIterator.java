package JalraTor;

import java.util.Enumeration;

/**
 * Walks an Enumeration with hasNext and next.
 */
class EnumerationIterator {
    private final Enumeration source;

    EnumerationIterator(Enumeration source) {
        this.source = source;
    }

    public boolean hasNext() {
        return this.source.hasMoreElements();
    }

    public Object next() {
        return this.source.nextElement();
    }
}
