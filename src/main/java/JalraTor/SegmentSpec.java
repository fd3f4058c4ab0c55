package JalraTor;

import java.util.Vector;

/**
 * A segment of a records file layout: its tag, how often it occurs, and the segments of its LEVEL
 * list, which make it a loop.
 */
class SegmentSpec extends ElementBase {
    private String tag = "";
    private int minOccurs = 1;
    private int maxOccurs = 1;
    private Vector children = new Vector();

    public SegmentSpec() {
    }

    public String getTag() {
        return this.tag;
    }

    public void setId(String tag) {
        this.tag = tag;
    }

    public int getMinOccurs() {
        return this.minOccurs;
    }

    public void setMinOccurs(int minOccurs) {
        this.minOccurs = minOccurs;
    }

    public int getMaxOccurs() {
        return this.maxOccurs;
    }

    public void setMaxOccurs(int maxOccurs) {
        this.maxOccurs = maxOccurs;
    }

    public void addChild(SegmentSpec child) {
        this.children.add(child);
    }

    public Vector getChildren() {
        return this.children;
    }

    public boolean isLoop() {
        return this.children.size() > 0;
    }
}
