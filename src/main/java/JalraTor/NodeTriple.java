/*
 * Groups three NodeList objects, primary, secondary and tertiary, each constructed fresh with the
 * triple.
 */
package JalraTor;

class NodeTriple {

    public NodeList primary;
    public NodeList secondary;
    public NodeList tertiary;

    public NodeTriple() {
        this.primary = new NodeList();
        this.secondary = new NodeList();
        this.tertiary = new NodeList();
    }
}
