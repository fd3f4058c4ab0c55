/*
 * Acts as the table's cell editor for a property list, building a fresh Swing editor for each
 * edited row from the entry at that row: a password field for masked entries, a choice field for
 * read-only entries and booleans, and a text field otherwise. Edits are pushed out as they happen
 * rather than on stopCellEditing. Enter or focus loss in a text or password field, or a change in
 * a choice field, calls applyValue, which looks the entry up again by row and hands its key and
 * the new value to the PropertyListener.
 */
package JalraTor;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseEvent;
import java.util.EventObject;

import javax.swing.DefaultCellEditor;
import javax.swing.JPasswordField;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.EventListenerList;
import javax.swing.table.TableCellEditor;

class ParameterTableCellEditor implements EditorChangeListener, ActionListener, FocusListener, TableCellEditor {
    private PropertyCollection table;
    private EventListenerList listeners;
    /**
     * The editor built for the most recent cell; getCellEditorValue reads through it and returns
     * null before any cell has been edited.
     */
    private TableCellEditor activeEditor;
    /**
     * Receives every applied edit; while it is unset, edits are dropped.
     */
    private PropertyListener changeListener;

    public ParameterTableCellEditor(PropertyCollection propertyCollection) {
        this.table = propertyCollection;
        this.listeners = new EventListenerList();
    }

    public void setChangeListener(PropertyListener listener) {
        this.changeListener = listener;
    }

    @Override
    public Object getCellEditorValue() {
        if (this.activeEditor != null) {
            return this.activeEditor.getCellEditorValue();
        }
        return null;
    }

    @Override
    public boolean isCellEditable(EventObject eventObject) {
        if (eventObject instanceof MouseEvent) {
            // Mouse events are handed to the table before editing starts, and every event is
            // accepted, so any event can start editing.
            this.table.handleMouseEvent((MouseEvent) eventObject);
        }
        return true;
    }

    @Override
    public boolean shouldSelectCell(EventObject eventObject) {
        return true;
    }

    @Override
    public boolean stopCellEditing() {
        Object[] listenerList = this.listeners.getListenerList();
        // EventListenerList keeps each class and its listener in alternating slots, so the loop
        // steps by two and tests the class slot.
        for (int i = 0; i < listenerList.length; i += 2) {
            if (listenerList[i] == CellEditorListener.class) {
                ((CellEditorListener) listenerList[i + 1]).editingStopped(new ChangeEvent(this));
            }
        }
        return true;
    }

    /**
     * Cancelling does nothing, so values already passed to applyValue stay applied.
     */
    @Override
    public void cancelCellEditing() {
    }

    @Override
    public void addCellEditorListener(CellEditorListener cellEditorListener) {
        this.listeners.add(CellEditorListener.class, cellEditorListener);
    }

    @Override
    public void removeCellEditorListener(CellEditorListener cellEditorListener) {
        this.listeners.remove(CellEditorListener.class, cellEditorListener);
    }

    @Override
    public Component getTableCellEditorComponent(JTable jTable, Object value, boolean isSelected, int row, int column) {
        Object entryObject = this.table.getNodeAt(row);
        // Rows whose node is not an EntryNode get no editor component.
        if (!(entryObject instanceof ConfigTreeModel.EntryNode)) {
            return null;
        }
        ConfigTreeModel.EntryNode entry = (ConfigTreeModel.EntryNode) entryObject;
        if (entry.masked) {
            // Password fields start from the entry's own value instead of the value the table
            // supplied.
            value = entry.value;
            JPasswordField passwordField = new PasswordEditorField(row);
            passwordField.addActionListener(this);
            passwordField.addFocusListener(this);
            this.activeEditor = new DefaultCellEditor(passwordField);
        } else if (entry.readOnly) {
            // Read-only entries are edited by choosing among the options held in defaultValue,
            // which must be a String[].
            ChoiceEditorField choiceField = new ChoiceEditorField(row, (String[]) entry.defaultValue);
            choiceField.addChangeListener(this);
            this.activeEditor = new DefaultCellEditor(choiceField);
        } else if (entry.isBoolean()) {
            // Booleans use the same choice field, offering the fixed BOOL_TEXT options.
            ChoiceEditorField choiceField2 = new ChoiceEditorField(row, ConfigTreeModel.EntryNode.BOOL_TEXT);
            choiceField2.addChangeListener(this);
            this.activeEditor = new DefaultCellEditor(choiceField2);
        } else {
            JTextField textField = new TextEditorField(row);
            textField.addActionListener(this);
            textField.addFocusListener(this);
            this.activeEditor = new DefaultCellEditor(textField);
        }
        return this.activeEditor.getTableCellEditorComponent(jTable, value, isSelected, row, column);
    }

    @Override
    public void focusGained(FocusEvent focusEvent) {
    }

    @Override
    public void focusLost(FocusEvent focusEvent) {
        // Both focus loss and Enter apply the text, so a single edit can reach the listener more
        // than once.
        if (focusEvent.getSource() instanceof TextEditorField) {
            TextEditorField textField = (TextEditorField) focusEvent.getSource();
            applyValue(textField.row, textField.getText());
        } else if (focusEvent.getSource() instanceof PasswordEditorField) {
            PasswordEditorField passwordField = (PasswordEditorField) focusEvent.getSource();
            applyValue(passwordField.row, new String(passwordField.getPassword()));
        }
    }

    @Override
    public void actionPerformed(ActionEvent actionEvent) {
        if (actionEvent.getSource() instanceof TextEditorField) {
            TextEditorField textField = (TextEditorField) actionEvent.getSource();
            applyValue(textField.row, textField.getText());
        } else if (actionEvent.getSource() instanceof PasswordEditorField) {
            PasswordEditorField passwordField = (PasswordEditorField) actionEvent.getSource();
            applyValue(passwordField.row, new String(passwordField.getPassword()));
        }
    }

    @Override
    public void onEditorChanged(Object source) {
        // Only choice fields report through this path; text and password fields report through the
        // action and focus handlers.
        if (source instanceof ChoiceEditorField) {
            ChoiceEditorField choiceField = (ChoiceEditorField) source;
            applyValue(choiceField.row, choiceField.getSelectedText());
        }
    }

    /**
     * The entry is fetched again by the row number the field was created with, so the key belongs
     * to whatever entry sits at that row now. Escaped text is unescaped before it reaches the
     * listener, and nothing happens when no listener is set.
     */
    private void applyValue(int row, String value) {
        Object entryObject = this.table.getNodeAt(row);
        if (entryObject instanceof ConfigTreeModel.EntryNode) {
            String key = ((ConfigTreeModel.EntryNode) entryObject).key;
            if (this.changeListener != null) {
                if (StringEscapes.isEscaped(value)) {
                    value = StringEscapes.unescape(value);
                }
                this.changeListener.onEntry(key, value);
            }
        }
    }
}
