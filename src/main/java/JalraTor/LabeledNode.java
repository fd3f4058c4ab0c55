/*
 * A QuicConnection that also stores a label string supplied at construction.
 */
package JalraTor;

class LabeledNode extends QuicConnection
{
    private String label = "";

    public LabeledNode(Object owner, Object description, QuicPacketHandler packet, String label)
    {
        super(owner, description, packet);
        this.label = label;
    }
}
