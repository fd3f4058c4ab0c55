package JalraTor;

import javax.swing.JPasswordField;

/**
 * Password field that remembers the table row it edits.
 */
class RowPasswordField extends JPasswordField {

    public int row;

    public RowPasswordField(int row) {
        super();
        this.row = row;
    }
}
