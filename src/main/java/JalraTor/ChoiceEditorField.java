package JalraTor;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JComboBox;

/**
 * Drop-down list that edits a property with fixed choices in one row of the property table, and
 * tells its listeners when another choice is picked.
 */
class ChoiceEditorField extends JComboBox<String> {
    public final int row;
    private final List<EditorChangeListener> changeListeners = new ArrayList<EditorChangeListener>();

    public ChoiceEditorField(int row, String[] choices) {
        super(choices);
        this.row = row;
        addActionListener(e -> {
            for (EditorChangeListener listener : changeListeners) {
                listener.onEditorChanged(this);
            }
        });
    }

    public void addChangeListener(EditorChangeListener listener) {
        changeListeners.add(listener);
    }

    public String getSelectedText() {
        Object selected = getSelectedItem();
        return selected == null ? null : selected.toString();
    }
}
