package JalraTor;

import javax.swing.JPasswordField;

/**
 * Password field that edits a masked property in one row of the property table.
 */
class PasswordEditorField extends JPasswordField {
    public final int row;

    public PasswordEditorField(int row) {
        this.row = row;
    }
}
