/*
 * Swing table cell editor for a table of parameter entries. For each edit it builds a fresh editor
 * whose component suits the row's entry, and it reports committed text to a
 * ParameterChangeListener under the entry's key. Text and password fields commit on Enter and on
 * focus loss, while the choice list commits on selection; each commit looks the row up again in
 * the parent table. stopCellEditing only notifies registered CellEditorListeners, because values
 * reach the change listener through the commit path.
 */
package JalraTor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseEvent;

import javax.swing.event.EventListenerList;

class ParameterCellEditor implements ComboSelectionListener, ActionListener, FocusListener, javax.swing.table.TableCellEditor {

    private CustomTable parent;
    private EventListenerList listenerList;
    private javax.swing.table.TableCellEditor editor;
    private ParameterChangeListener listener;

    public ParameterCellEditor(CustomTable parent) {
        this.parent = parent;
        this.listenerList = new EventListenerList();
    }

    public void setListener(ParameterChangeListener listener) {
        this.listener = listener;
    }

    public Object getCellEditorValue() {
        // This is null until getTableCellEditorComponent has built an editor; after that, the
        // value comes from the most recent editor.
        if (this.editor != null) {
            return this.editor.getCellEditorValue();
        } else {
            return null;
        }
    }

    public boolean isCellEditable(java.util.EventObject e) {
        // Mouse events are passed on to the parent table, and every event is accepted as the start
        // of an edit.
        if (e instanceof MouseEvent) {
            parent.forwardMouseEvent((MouseEvent) e);
        }
        return true;
    }

    public boolean shouldSelectCell(java.util.EventObject anEvent) {
        return true;
    }

    public boolean stopCellEditing() {
        Object[] listeners = this.listenerList.getListenerList();
        // EventListenerList stores pairs of listener class and listener in one array, hence the
        // step of two with the listener at the odd index.
        for (int i = 0; i < listeners.length; i += 2) {
            if (listeners[i] == javax.swing.event.CellEditorListener.class) {
                ((javax.swing.event.CellEditorListener) listeners[i + 1]).editingStopped(new javax.swing.event.ChangeEvent(this));
            }
        }
        return true;
    }

    public void cancelCellEditing() {
    }

    public void addCellEditorListener(javax.swing.event.CellEditorListener l) {
        this.listenerList.add(javax.swing.event.CellEditorListener.class, l);
    }

    public void removeCellEditorListener(javax.swing.event.CellEditorListener l) {
        this.listenerList.remove(javax.swing.event.CellEditorListener.class, l);
    }

    public java.awt.Component getTableCellEditorComponent(javax.swing.JTable table, Object value,
            boolean isSelected, int row, int column) {
        // The entry is looked up in the parent by row; a row whose data is not an entry gets no
        // editor component.
        Object entry = this.parent.getRowData(row);
        // Masked entries get a password field, read-only entries a choice list, the rest a text field.
        if (entry instanceof EntryTreeModel.Entry) {
            EntryTreeModel.Entry ent = (EntryTreeModel.Entry) entry;
            if (ent.masked) {
                // For masked entries, the cell's displayed value is replaced with the entry's own
                // value.
                value = ent.value;
                RowPasswordField tf = new RowPasswordField(row);
                tf.addActionListener(this);
                tf.addFocusListener(this);
                this.editor = new javax.swing.DefaultCellEditor(tf);
            } else if (ent.readOnly) {
                // For read-only entries, the meta field has to hold the choices as a string array,
                // or the cast fails.
                String[] choices = (String[]) ent.meta;
                RowComboBox cbo = new RowComboBox(row, choices);
                cbo.setSelectionListener(this);
                this.editor = new javax.swing.DefaultCellEditor(cbo);
            } else {
                NumericTextField tf = new NumericTextField(row);
                tf.addActionListener(this);
                tf.addFocusListener(this);
                this.editor = new javax.swing.DefaultCellEditor(tf);
            }
            return editor.getTableCellEditorComponent(table, value, isSelected, row, column);
        }
        return null;
    }

    public void focusGained(FocusEvent arg0) {

    }

    public void focusLost(FocusEvent arg0) {

        // Leaving a field commits it just as Enter does, so an edit confirmed with Enter and then
        // left can reach the listener twice.
        if (arg0.getSource() instanceof NumericTextField) {
            NumericTextField tf = (NumericTextField) arg0.getSource();
            commitValue(tf.value, tf.getText());
        } else if (arg0.getSource() instanceof RowPasswordField) {
            RowPasswordField tf = (RowPasswordField) arg0.getSource();
            commitValue(tf.row, new String(tf.getPassword()));
        }
    }

    public void actionPerformed(ActionEvent arg0) {
        if (arg0.getSource() instanceof NumericTextField) {
            NumericTextField tf = (NumericTextField) arg0.getSource();
            commitValue(tf.value, tf.getText());
        } else if (arg0.getSource() instanceof RowPasswordField) {
            RowPasswordField tf = (RowPasswordField) arg0.getSource();
            commitValue(tf.row, new String(tf.getPassword()));
        }
    }

    @Override
    public void comboSelected(Object arg0) {
        if (arg0 instanceof RowComboBox) {
            RowComboBox cbo = (RowComboBox) arg0;
            commitValue(cbo.row, cbo.getSelectedText());
        }
    }

    private void commitValue(int rowIndex, String value) {
        Object entry = this.parent.getRowData(rowIndex);
        if (entry instanceof EntryTreeModel.Entry) {
            EntryTreeModel.Entry ent = (EntryTreeModel.Entry) entry;
            String key = ent.key;
            if (this.listener != null) {
                // Escaped text is unescaped before the listener sees it. With no listener set, the
                // value is dropped.
                if (StringEscapes.isEscaped(value)) {
                    value = StringEscapes.unescape(value);
                }
                this.listener.parameterChanged(key, value);
            }
        }
    }
}
