/*
 * A named tree node that holds name/value pairs and child nodes. collectValues gathers the values
 * of every pair with a given name, taken either from this node itself or from descendant nodes
 * that have a given name.
 */
package JalraTor;

import java.util.ArrayList;

class ConfigNode2 {
    private String name;
    private ArrayList<ConfigValue> values;
    private ArrayList<ConfigNode2> children;

    public ConfigNode2(String name) {
        this.name = name;
        this.values = new ArrayList();
        this.children = new ArrayList();
    }

    public String getName() {
        return this.name;
    }

    public ArrayList<ConfigNode2> getChildren() {
        return this.children;
    }

    public ArrayList<ConfigValue> getValues() {
        return this.values;
    }

    public boolean hasChildren() {
        return this.children.size() > 0;
    }

    public void addValue(String name, String value) {
        this.values.add(new ConfigValue(name, value));
    }

    public void addChild(ConfigNode2 node) {
        this.children.add(node);
    }

    /**
     * With node null, only this node's own pairs are searched. Otherwise this node's pairs are
     * ignored and the search starts at its children. Matches are appended to collection, so they
     * add to whatever it already holds, and a null value name collects nothing.
     */
    public void collectValues(String node, String value, ArrayList<String> collection) {
        if (value == null) {
            return;
        }

        if (node == null) {
            collectFromValues(this.values, value, collection);
        } else if (this.hasChildren()) {
            collectFromNodes(this.children, node, value, collection);
        }

    }

    /**
     * Walks depth-first over siblings in list order. Once a node's name matches, its pairs are
     * collected and its children are not searched, so a same-named node nested inside a match is
     * skipped.
     */
    private static void collectFromNodes(ArrayList<ConfigNode2> nodes, String node, String value, ArrayList<String> collection) {
        ConfigNode2 currentNode = null;

        for(int i = 0; i < nodes.size(); ++i) {
            currentNode = nodes.get(i);
            if (currentNode.getName().equals(node)) {
                collectFromValues(currentNode.getValues(), value, collection);
            } else if (currentNode.hasChildren()) {
                collectFromNodes(currentNode.getChildren(), node, value, collection);
            }
        }

    }

    /**
     * Names compare case-sensitively, and duplicate pairs each add their value.
     */
    private static void collectFromValues(ArrayList<ConfigValue> values, String name, ArrayList<String> collection) {
        ConfigValue currentValue = null;

        for(int i = 0; i < values.size(); ++i) {
            currentValue = values.get(i);
            if (currentValue.getName().equals(name)) {
                collection.add(currentValue.getValue());
            }
        }

    }
}
