/*
 * Swing text field that also carries an int stored at construction, separate from its text.
 */
package JalraTor;

import javax.swing.JTextField;

class NumericTextField extends JTextField {

    public int value;

    public NumericTextField(int value) {
        super();
        this.value = value;
    }
}
