package JalraTor;

import java.awt.event.MouseEvent;
import java.util.EventObject;

/**
 * Editor of a CustomTable's name column: MouseForwardingCellEditor's, forwarding mouse events to
 * the CustomTable's tree, so that a click on a group's handle expands or collapses it.
 */
class EntryTreeCellEditor extends MouseForwardingCellEditor {
	private CustomTable table;

	public EntryTreeCellEditor(CustomTable table) {
		super(null);
		this.table = table;
	}

	@Override
	public boolean isCellEditable(EventObject anEvent) {
		if (anEvent instanceof MouseEvent) {
			table.forwardMouseEvent((MouseEvent) anEvent);
		}
		return true;
	}
}
