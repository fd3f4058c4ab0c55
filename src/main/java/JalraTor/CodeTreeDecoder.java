package JalraTor;

/** Decoder of a prefix (huffman) encoded table of codes */
class CodeTreeDecoder {

    // root of tree nodes
    private CodeTreeNode root = new CodeTreeNode(null,null,null);

    /** Creates code tree */
    CodeTreeDecoder() {
        build();
    }

    /** Loads codes from a table and adds to a tree */
    private void build() {
        for(int i=0; i<CodeTable.size(); i++) {
            insert(CodeTable.getCode(i), CodeTable.getSymbol(i));
        }
    }

    /** Adds bit representation with a code */
    private void insert(byte[] bits, char ch) {
        CodeTreeNode nd = root;
        for(int i=0; i<bits.length; i++) {
            // Any byte other than 1 takes the zero branch.
            if(bits[i]!=1) {
                if(nd.zeroChild==null) {
                    nd.zeroChild = new CodeTreeNode(nd,null,null);
                }
                nd = nd.zeroChild;
            } else {
                if(nd.oneChild==null) {
                    nd.oneChild = new CodeTreeNode(nd,null,null);
                }
                nd = nd.oneChild;
            }
        }
        // Codes must be prefix-free; otherwise a leaf becomes an inner node and lookup no longer
        // reaches it.
        nd.symbol = ch;
    }

    /** Gets code (octet) by bits */
    public boolean lookup(byte[] bits, StringBuffer sb)  {

        CodeTreeNode nd = root;
        for(int i=0; i<bits.length; i++) {
            // Bits that leave the tree give a null node, and the leaf test below then throws
            // NullPointerException.
            nd = ( (bits[i]==1)?  nd.oneChild  :  nd.zeroChild );
        }

        // A match only at a leaf; a prefix ending on an inner node returns false and appends
        // nothing.
        if(nd.zeroChild==null && nd.oneChild==null) {
            sb.append(nd.symbol);
            return true;
        }

        return false;

    }

}
