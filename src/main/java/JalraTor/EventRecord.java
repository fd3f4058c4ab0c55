package JalraTor;

import java.util.Hashtable;

/**
 * One queued event: the script it runs, its input, properties, output and extra items (any may be
 * null), and the items that the script sees by name.
 */
class EventRecord {
    public String name;
    public RowKey inputItem;
    public Hashtable parameters;
    public RowKey outputItem;
    public RowKey extraItem;
    public Hashtable scope;

    public EventRecord(String name, RowKey inputItem, Hashtable parameters, RowKey outputItem, RowKey extraItem) {
        this.name = name;
        this.inputItem = inputItem;
        this.parameters = parameters;
        this.outputItem = outputItem;
        this.extraItem = extraItem;
    }
}
