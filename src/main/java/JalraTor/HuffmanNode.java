package JalraTor;

/**
 * Node of a Huffman tree; leaves carry a symbol index, inner nodes have index -1.
 */
class HuffmanNode {
    /**
     * Each node of Huffman tree has some weight / probability. Lesser weight
     * ensures lesser depth in tree.
     */
    public int weight;

    /**
     * The symbol index of a leaf node; -1 for non-leaf nodes.
     */
    public int index;

    public HuffmanNode left, right;

    public HuffmanNode(int wt, int id) {
        weight = wt;
        index = id;
        left = null;
        right = null;
    }

    /**
     * Merge two nodes of Huffman tree together.
     */
    public HuffmanNode(HuffmanNode a, HuffmanNode b) {
        left = a;
        right = b;
        weight = a.weight + b.weight;
        index = -1; // have nodes that are not leafs
    }

    /**
     * Recursively calculates the code length for each symbol.
     * 
     * @param codeLens
     *            codeLens The calculated code lengths
     * @param depth
     *            The depth in the tree
     */
    public void writeCodes(byte[] codeLens, int depth) {
        // A node with no left child is a leaf; merged nodes always set both children.
        if (left == null) {
            // Depth is the code length; it is cast to byte, so depths over 127 wrap.
            codeLens[index] = (byte) depth;
        } else {
            left.writeCodes(codeLens, depth + 1);
            right.writeCodes(codeLens, depth + 1);
        }
    }
}
