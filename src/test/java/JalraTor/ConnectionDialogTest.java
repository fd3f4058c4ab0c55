package JalraTor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

class ConnectionDialogTest {

	private static void collect(Component component, List<Component> found) {
		found.add(component);
		if (component instanceof Container) {
			for (Component child : ((Container) component).getComponents()) {
				collect(child, found);
			}
		}
	}

	private static void enter(PropertyCollection tree, String propertyName, String value) {
		tree.editCellAt(tree.propertyModel.indexOfName(propertyName), 1);
		JTextField field = (JTextField) tree.getEditorComponent();
		field.setText(value);
		field.postActionEvent();
	}

	@Test
	@Timeout(30)
	void propertiesEnteredInTheBasicTreeReachTheConnectionStringWithThePasswordMasked() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display, such as xvfb-run");
		String[] shown = new String[1];
		SwingUtilities.invokeAndWait(() -> {
			new ConnectionDialog("en").show();
			Window window = Window.getWindows()[Window.getWindows().length - 1];
			List<Component> components = new ArrayList<Component>();
			collect(window, components);
			PropertyCollection basic = (PropertyCollection) components.stream().filter(c -> c instanceof PropertyCollection).findFirst().get();
			enter(basic, "DSN", "jdbcodbc_sqlite");
			enter(basic, "Password", "abc");
			shown[0] = components.stream().filter(c -> c instanceof JTextArea && ((JTextArea) c).getText().startsWith("jdbc:")).map(c -> ((JTextArea) c).getText()).findFirst().get();
			window.dispose();
		});
		assertEquals("jdbc:jdbcodbc:DSN=jdbcodbc_sqlite;Password=***", shown[0]);
	}
}
