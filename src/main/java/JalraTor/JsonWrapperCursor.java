/*
 * Walks the entries of a JSON container by position. It exposes each entry's key as an IndexedNode
 * and its value wrapped in a new JsonSerializer that shares the source's context. Created with
 * fromStart false, it starts at the size and so yields nothing.
 */
package JalraTor;

class JsonWrapperCursor {
    private JsonSerializer source;
    private JsonValue array;
    private int index;

    private IndexedNode currentEntry;
    private JsonSerializer currentValue;

    protected JsonWrapperCursor(JsonSerializer jsonArray, boolean fromStart) throws Exception {
        this.source = jsonArray;
        this.array = jsonArray.getJsonValue();
        this.index = fromStart ? 0 : this.array.getSize();
    }

    protected boolean hasNext() {
        return index < array.getSize();
    }

    protected boolean moveNext() throws Exception {
        if (index < array.getSize()) {
            // The entry at the current index is loaded before the index moves on, so getEntry and
            // getValue return null until the first successful moveNext.
            this.advance();
            index++;
            return true;
        }
        return false;
    }

    protected IndexedNode getEntry() {
        return currentEntry;
    }

    protected JsonSerializer getValue() {
        return currentValue;
    }

    private void advance() throws Exception {
        if(index >= array.getSize()) {
            throw new Exception("JSON wrapper: Invalid index: " + index + ". Index must be within the range of: " + array.getSize() + ".");
        }
        JsonValue key = array.getKey(index);
        JsonValue value = array.getElement(index);
        this.currentEntry = new IndexedNode(key.getData(), key.getLength());
        this.currentValue = new JsonSerializer(value, source.getContext());
    }
}
