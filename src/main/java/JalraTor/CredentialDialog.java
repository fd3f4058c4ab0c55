package JalraTor;

import java.awt.BorderLayout;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

/**
 * Asks for the name and the SELECT query of a new view and hands them to the listener. The
 * dialog closes when the listener reports that the view was created, and shows the error
 * otherwise.
 */
class CredentialDialog {

	private final JDialog dialog;
	private final JTextField name = new JTextField(30);
	private final JTextArea query = new JTextArea(8, 40);
	private final JLabel status = new JLabel(" ");
	private NewViewListener listener;

	public CredentialDialog(JFrame frame) {
		dialog = new JDialog(frame, "Create View", true);
		JPanel content = new JPanel(new BorderLayout(5, 5));
		content.setBorder(new EmptyBorder(10, 10, 10, 10));

		JPanel namePanel = new JPanel(new BorderLayout(5, 5));
		namePanel.add(new JLabel("View name"), BorderLayout.WEST);
		namePanel.add(name, BorderLayout.CENTER);
		content.add(namePanel, BorderLayout.NORTH);
		content.add(new JScrollPane(query), BorderLayout.CENTER);

		JButton create = new JButton("Create");
		JButton cancel = new JButton("Cancel");
		content.add(ParameterDialog.footer(status, create, cancel), BorderLayout.SOUTH);
		dialog.setContentPane(content);

		create.addActionListener(e -> create());
		cancel.addActionListener(e -> dialog.dispose());
	}

	public void setListener(NewViewListener listener) {
		this.listener = listener;
	}

	public void showDialog() {
		dialog.pack();
		dialog.setLocationRelativeTo(dialog.getOwner());
		dialog.setVisible(true);
	}

	private void create() {
		if (name.getText().trim().length() == 0 || query.getText().trim().length() == 0) {
			status.setText("Enter the name and the query of the view.");
			return;
		}
		if (listener == null) {
			return;
		}
		CredentialEvent event = new CredentialEvent(name.getText().trim(), query.getText().trim());
		listener.visit(event);
		if (event.isSuccess()) {
			dialog.dispose();
		} else {
			status.setText(event.getError());
		}
	}
}
