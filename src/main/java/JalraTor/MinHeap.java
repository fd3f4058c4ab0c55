/*
 * Array-backed binary min-heap of HuffmanNode ordered by weight, with the children of slot i at
 * 2i+1 and 2i+2. The constructor builds it from a weight table, and extractMin and insert keep the
 * order afterwards.
 */
package JalraTor;

class MinHeap {

    /**
     * Missing children count as INFINITY, so they never win; ties keep the parent in place.
     * Example: weights [5,3,8] under siftDown(0) swap 5 with 3, giving [3,5,8].
     */
    private void siftDown(int i) {
        int left;
        if ((2 * i) + 1 < size) {
            left = nodes[(2 * i) + 1].weight;
        } else {
            left = INFINITY;
        }
        int right;
        if ((2 * i) + 2 < size) {
            right = nodes[(2 * i) + 2].weight;
        } else {
            right = INFINITY;
        }
        int smallest;
        smallest = i;
        if (left < nodes[i].weight) {
            smallest = (2 * i) + 1;
        }
        if (right < nodes[smallest].weight) {
            smallest = (2 * i) + 2;
        }
        if (smallest != i) {
            HuffmanNode t;
            t = nodes[i];
            nodes[i] = nodes[smallest];
            nodes[smallest] = t;
            siftDown(smallest);
        }
    }
    HuffmanNode[] nodes;
    public int size = 0;
    public static int INFINITY = 50000000;

    /**
     * Each non-zero weight at index i becomes a node built from that weight and i; maxsize must be
     * at least the number of such weights.
     */
    public MinHeap(short[] weights, int maxsize) throws ProtocolException {
        nodes = new HuffmanNode[maxsize];
        size = 0;
        for (int i = 0; i < weights.length; i++) {
            if (weights[i] != 0) {
                nodes[size++] = new HuffmanNode(weights[i], i);
            }
        }
        if (size < 2) {
            throw new ProtocolException(132, "Trivial heap exception.");
        }
        // Sifting down from the last parent to the root turns the array into a heap in linear
        // time.
        for (int i = (size / 2) - 1; i >= 0; i--) {
            siftDown(i);
        }
    }
    public HuffmanNode extractMin() throws ProtocolException {
        HuffmanNode min;
        if (size < 1) {
            throw new ProtocolException(199, "extract attempted of empty heap");
        }
        min = nodes[0]; // get the min node
        nodes[0] = nodes[size - 1]; // make last node into first node
        size -= 1;
        siftDown(0); // pull first node down until it fits
        return min;
    }
    public void insert(HuffmanNode node) throws ProtocolException {
        int i;
        if (size == nodes.length) {
            throw new ProtocolException(199, "heap too large");
        }
        // Parents heavier than the new node move down a level until its slot is found; an equal
        // weight stops the climb.
        size += 1;
        // Put at end
        i = size - 1;
        // Sift up
        while ((i > 0) && (nodes[(i - 1) / 2].weight > node.weight)) {
            nodes[i] = nodes[(i - 1) / 2];
            i = (i - 1) / 2;
        }
        nodes[i] = node;
    }
}
