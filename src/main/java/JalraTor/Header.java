/*
 * Holds a tag cursor and a start/end pair read from a page cursor in the order child, head, tail;
 * copy duplicates the tag through its own copy method.
 */
package JalraTor;

class Header {

    public CharCursor tag;
    public short start;
    public short end;

    public Header() {
    }

    public Header(PageCursor3 buffer) {
        this.tag = buffer.readChild();
        this.start = buffer.readHead();
        this.end = buffer.readTail();
    }

    public Header copy() {
        Header target = new Header();
        target.start = this.start;
        target.end = this.end;
        // On a Header built with the no-argument constructor, tag is null, so copy throws
        // NullPointerException here.
        target.tag = this.tag.copy();
        return target;
    }

}
