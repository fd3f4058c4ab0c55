/*
 * Carries the mutable state that a segment parser keeps as it reads, including where it is, its
 * quoting and nesting, and the current segment's tag, repeat limit and mask number. The class only
 * stores these values and hands them back; it checks nothing.
 */
package JalraTor;

class ParseCursor extends CursorBase
{
    private int position;
    private int line, column;
    private char quote;
    private int depth;
    private boolean escaped;
    private String tag = "";
    /**
     * Defaults to 1 until a caller sets another limit.
     */
    private int maxOccurs = 1;
    private int structureIndex;

    /**
     * Starts at depth 1 with line, column and quote all 0.
     */
    public ParseCursor()
    {
        depth = 0x01;
        quote = 0x00;
        line = 0x00;
        column = 0x00;
        escaped = false;
    }

    public int getPosition()
    {
        return position;
    }

    /**
     * The char argument widens into the int field, so positions passed here are limited to 0
     * through 65535.
     */
    public void setPosition(char position)
    {
        this.position = position;
    }

    /**
     * Returns 0 until a quote character has been set.
     */
    public char getQuote()
    {
        return quote;
    }

    public void setQuote(char quote)
    {
        this.quote = quote;
    }

    public int getLine()
    {
        return line;
    }

    public void setLine(int line)
    {
        this.line = line;
    }

    public int getColumn()
    {
        return column;
    }

    public void setColumn(int column)
    {
        this.column = column;
    }

    public int getDepth()
    {
        return depth;
    }

    public void setDepth(int depth)
    {
        this.depth = depth;
    }

    public void setEscaped(boolean escaped)
    {
        this.escaped = escaped;
    }

    public String getTag()
    {
        return tag;
    }

    public void setTag(String tag)
    {
        this.tag = tag;
    }

    /**
     * The segment's place in its transaction set, the same number as its column.
     */
    public int getIndex()
    {
        return column;
    }

    /**
     * -1 stands for no upper bound.
     */
    public int getMaxOccurs()
    {
        return maxOccurs;
    }

    public void setMaxOccurs(int maxOccurs)
    {
        this.maxOccurs = maxOccurs;
    }

    /**
     * The number of the segment's usage mask, 0 for none.
     */
    public int getStructureIndex()
    {
        return structureIndex;
    }

    public void setStructureIndex(int structureIndex)
    {
        this.structureIndex = structureIndex;
    }
}
