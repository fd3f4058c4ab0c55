package JalraTor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;

/**
 * Choice list that remembers the table row it edits and tells its selection listener of each
 * item chosen.
 */
class RowComboBox extends JComboBox implements ActionListener {

    public int row;
    private ComboSelectionListener selectionListener;

    public RowComboBox(int row, String[] choices) {
        super(choices);
        this.row = row;
        addActionListener(this);
    }

    public void setSelectionListener(ComboSelectionListener selectionListener) {
        this.selectionListener = selectionListener;
    }

    public String getSelectedText() {
        Object item = getSelectedItem();
        return item == null ? "" : item.toString();
    }

    public void actionPerformed(ActionEvent e) {
        if (this.selectionListener != null) {
            this.selectionListener.comboSelected(this);
        }
    }
}
