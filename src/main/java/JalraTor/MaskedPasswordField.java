/*
 * Password field that shows '*' for each character, set again on every look-and-feel update.
 */
package JalraTor;

import javax.swing.JPasswordField;

class MaskedPasswordField extends JPasswordField {
	public int size;

	public MaskedPasswordField(int s) {
		super();
		size = s;
	}

	@Override
	public void updateUI() {
		super.updateUI();
		setEchoChar('*');
	}
}
