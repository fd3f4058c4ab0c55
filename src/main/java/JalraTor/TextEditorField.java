package JalraTor;

import javax.swing.JTextField;

/**
 * Text field that edits the property in one row of the property table.
 */
class TextEditorField extends JTextField {
    public final int row;

    public TextEditorField(int row) {
        this.row = row;
    }
}
