package JalraTor;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

/**
 * Lets the user pick one of the procedures added, fill in its input parameters and run it through
 * the callback. The dialog closes when the callback reports that the procedure ran, and shows the
 * error otherwise.
 */
class ParameterDialog {

	private final JDialog dialog;
	private final JComboBox<StoredProcedure> procedures = new JComboBox<StoredProcedure>();
	private final JPanel fields = new JPanel();
	private final JLabel status = new JLabel(" ");
	private final List<JTextField> inputs = new ArrayList<JTextField>();
	private Callback2 callback;

	public ParameterDialog(JFrame frame) {
		dialog = new JDialog(frame, "Execute Procedure", true);
		JPanel content = new JPanel(new BorderLayout(5, 5));
		content.setBorder(new EmptyBorder(10, 10, 10, 10));
		content.add(procedures, BorderLayout.NORTH);
		content.add(fields, BorderLayout.CENTER);

		JButton execute = new JButton("Execute");
		JButton cancel = new JButton("Cancel");
		content.add(footer(status, execute, cancel), BorderLayout.SOUTH);
		dialog.setContentPane(content);

		procedures.addActionListener(e -> showParameters());
		execute.addActionListener(e -> execute());
		cancel.addActionListener(e -> dialog.dispose());
	}

	/**
	 * The status line of a dialog above its buttons, which stand on the right.
	 */
	static JPanel footer(JLabel status, JButton... buttons) {
		JPanel row = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		for (JButton button : buttons) {
			row.add(button);
		}
		JPanel south = new JPanel(new BorderLayout());
		south.add(status, BorderLayout.CENTER);
		south.add(row, BorderLayout.SOUTH);
		return south;
	}

	public void setCallback(Callback2 callback) {
		this.callback = callback;
	}

	public void addProcedure(StoredProcedure procedure) {
		procedures.addItem(procedure);
	}

	public void showDialog() {
		showParameters();
		dialog.pack();
		dialog.setLocationRelativeTo(dialog.getOwner());
		dialog.setVisible(true);
	}

	private void showParameters() {
		StoredProcedure procedure = (StoredProcedure) procedures.getSelectedItem();
		fields.removeAll();
		inputs.clear();
		if (procedure != null) {
			fields.setLayout(new GridLayout(0, 2, 5, 5));
			for (StoredProcedure.Parameter parameter : procedure.getParameters()) {
				JLabel label = new JLabel(parameter.name + (parameter.required ? " *" : ""));
				label.setToolTipText(parameter.description);
				JTextField input = new JTextField(parameter.defaultValue, 20);
				input.setToolTipText(parameter.values.length() > 0 ? parameter.dataTypeName + ": " + parameter.values : parameter.dataTypeName);
				fields.add(label);
				fields.add(input);
				inputs.add(input);
			}
			procedures.setToolTipText(procedure.getDescription());
		}
		status.setText(" ");
		dialog.pack();
	}

	/**
	 * Hands the procedure and the parameters that have a value to the callback; a required
	 * parameter left empty is reported without running.
	 */
	private void execute() {
		StoredProcedure procedure = (StoredProcedure) procedures.getSelectedItem();
		if (procedure == null || callback == null) {
			return;
		}
		Map<String, String> values = new LinkedHashMap<String, String>();
		List<StoredProcedure.Parameter> parameters = procedure.getParameters();
		for (int i = 0; i < parameters.size(); i++) {
			String value = inputs.get(i).getText();
			if (value.length() > 0) {
				values.put(parameters.get(i).name, value);
			} else if (parameters.get(i).required) {
				status.setText("The parameter " + parameters.get(i).name + " is required.");
				return;
			}
		}

		ClientRecord record = new ClientRecord(procedure.getName(), values);
		callback.handle(record);
		if (record.getFlag()) {
			dialog.dispose();
		} else {
			status.setText(record.getName());
		}
	}
}
