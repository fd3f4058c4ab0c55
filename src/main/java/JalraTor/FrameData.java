/*
 * Mutable frame record with public fields for sequence, text, length, offset2 and raw data, plus
 * two type constants.
 */
package JalraTor;

class FrameData extends RowCounts
{
    public static int TYPE_DEFAULT = 0;
    public static int TYPE_ALTERNATE = 1;

    public int sequence;
    public String text;
    public int length;
    public int offset2;
    public byte[] data;

    public FrameData()
    {
        super(15);
    }
}
