package JalraTor;

import java.util.Iterator;
import java.util.Vector;

public class ContentTypeRegistry {
    private Vector<CommandParameter> entries = new Vector<>();

    public boolean contains(String name) {
        return this.entries.contains(findEntry(name));
    }

    private String[] findValues(String name) {
        Vector<String> valueList = new Vector<>();
        Iterator<CommandParameter> it = this.entries.iterator();
        while (it.hasNext()) {
            CommandParameter entry = it.next();
            if (name.equals(entry.getLongName()) || name.equals(entry.getShortName())) {
                valueList.addAll(entry.getValues());
            }
        }
        return valueList.isEmpty() ? null : valueList.toArray(new String[valueList.size()]);
    }

    public String firstValue(String name) {
        String[] values = findValues(name);
        if (values == null) {
            return null;
        }
        return values[0];
    }

    private CommandParameter findEntry(String name) {
        if (name == null) {
            return null;
        }
        String parseName = StringNormalizer.normalize(name);
        Iterator<CommandParameter> it = this.entries.iterator();
        while (it.hasNext()) {
            CommandParameter entry = it.next();
            if (parseName.equals(entry.getLongName()) || parseName.equals(entry.getShortName())) {
                return entry;
            }
        }
        return null;
    }

    public boolean isEmpty() {
        return this.entries.size() == 0;
    }

    void addEntry(CommandParameter entry) {
        this.entries.add(entry);
    }
}
