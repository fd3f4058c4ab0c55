package JalraTor;

import java.util.Vector;

/**
 * One entry of a JSON transaction set layout: a segment by its id, or a loop or choice that holds
 * further entries.
 */
class JsonSchemaEntry extends ElementBase {
    private String id = "";
    private int min = 1;
    private int max = 1;
    private boolean choice;
    private Vector children = new Vector();
    private Vector syntax = new Vector();

    public JsonSchemaEntry() {
    }

    public String getId() {
        return this.id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * The name of a segment entry is its segment id; a loop takes it as its loop name.
     */
    public String getName() {
        return this.id;
    }

    public int getMinOccurs() {
        return this.min;
    }

    public void setMin(int min) {
        this.min = min;
    }

    public int getMaxOccurs() {
        return this.max;
    }

    public void setMax(int max) {
        this.max = max;
    }

    public void setChoice(boolean choice) {
        this.choice = choice;
    }

    /**
     * A choice is a loop of elements: one of its entries stands in its place.
     */
    public boolean isElementLoop() {
        return this.choice;
    }

    public boolean isLoop() {
        return this.choice || this.children.size() > 0;
    }

    public void addChild(JsonSchemaEntry child) {
        this.children.add(child);
    }

    public Vector getChildren() {
        return this.children;
    }

    public void setSyntax(Vector syntax) {
        this.syntax = syntax;
    }

    public int getRuleCount() {
        return this.syntax.size();
    }

    public Vector getRules() {
        return this.syntax;
    }
}
