/*
 * Preallocates, from one buffer size, two node arrays of bufferSize entries each, plus a node
 * array and a byte array four times that size, with a write position starting at zero.
 */
package JalraTor;

class BufferSet2 {

    public Node2[] nodes;
    public byte[] data;
    public int pos;

    public MessageDigestState index;
    public Node2[] primaryNodes;
    public Node2[] secondaryNodes;

    public BufferSet2(int bufferSize) {
        this.index = new MessageDigestState(bufferSize);
        this.primaryNodes = new Node2[bufferSize];
        this.secondaryNodes = new Node2[bufferSize];
        for (int i = 0; i < bufferSize; i++) {
            this.primaryNodes[i] = new Node2();
            this.secondaryNodes[i] = new Node2();
        }
        // Every slot of nodes is filled with its own Node2, so no entry is null; bufferSize * 4 is
        // computed in int arithmetic.
        this.nodes = new Node2[bufferSize * 4];
        for (int i = 0; i < bufferSize * 4; i++) {
            this.nodes[i] = new Node2();
        }
        this.data = new byte[bufferSize * 4];
        this.pos = 0; // Have pos at 0 to begin with
    }

}
