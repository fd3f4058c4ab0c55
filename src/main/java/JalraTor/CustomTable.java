/*
 * Shows tree rows in a header-less JTable: an EntryTreeRenderer draws the tree column, while a
 * ShadedRowRenderer and ParameterCellEditor handle the parameter column, all reading the
 * EntryTreeModel given to setSourceModel. setSourceModel must come before initialize, and
 * initialize before refreshData, applyFilter or applyEditorModel, which use the objects it
 * creates.
 */
package JalraTor;

import java.awt.Rectangle;
import java.awt.event.MouseEvent;

import javax.swing.JTable;

class CustomTable extends JTable {
	protected EntryTreeModel sourceModel = null;

	private TreeRowTableModel tableModel = null;
	private TreeSelectionHolder selectionModel = null;
	private EntryTreeRenderer rowTable = null;
	private ShadedRowRenderer parameterRenderer = null;
	private ParameterCellEditor cellEditor = null;

	public CustomTable() {
	}

	public void setSourceModel(EntryTreeModel model) {
		this.sourceModel = model;
	}

	public void initialize() {
		selectionModel = new TreeSelectionHolder();
		rowTable = new EntryTreeRenderer(this);
		rowTable.setModel(sourceModel);
		rowTable.configure();
		// The table takes this holder's list selection model further down, so renderer and table
		// read the same selection.
		rowTable.setSelectionModel(selectionModel);
		
		setDefaultRenderer(EntryTreeModel.class, rowTable);
		setDefaultEditor(EntryTreeModel.class, new EntryTreeCellEditor(this));

		parameterRenderer = new ShadedRowRenderer(this);
		setDefaultRenderer(ParameterCellEditor.class, parameterRenderer);
		cellEditor = new ParameterCellEditor(this);
		setDefaultEditor(ParameterCellEditor.class, cellEditor);

		tableModel = new TreeRowTableModel(this, rowTable);
		setModel(tableModel);
		
		setShowGrid(false);

		setTableHeader(null);

		setSelectionModel(selectionModel.getListSelectionModel());

		// The renderer gets the table's enlarged row height so its rows line up with the table's.
		setRowHeight(getRowHeight() + 1);
		rowTable.setRowHeight(getRowHeight());
	}
	
	@Override
	public void updateUI() {
		super.updateUI();
		// JTable's constructor calls updateUI before these fields are assigned, so they can still
		// be null here.
		if (rowTable != null) {
			rowTable.updateUI();
		}
		
		if (parameterRenderer != null) {
			parameterRenderer.updateUI();
		}
	}

	// Re-targets the event to the tree renderer, shifted into the first cell's coordinates
	public void forwardMouseEvent(MouseEvent evt) {
		Rectangle bounds = getCellRect(0, 0, true);
		// Only x is shifted by the first cell's left edge; y and the other event fields are copied
		// unchanged.
		MouseEvent forward = new MouseEvent(
				rowTable, 
				evt.getID(), 
				evt.getWhen(),
				evt.getModifiers(),
				(int)(evt.getX() - bounds.getX()),
				evt.getY(),
				evt.getClickCount(),
				evt.isPopupTrigger());
		
		rowTable.dispatchEvent(forward);
	}
	
	public void refreshData(boolean collapseCurrent) {		
		if (tableModel != null) {
			tableModel.fireTableDataChanged();
		}
		
		// Passing true for collapseCurrent sets the lead row's group to not collapsed; with no
		// lead row (-1) no group changes.
		int index = selectionModel.getLeadSelectionRow();
		if (index > -1) {
			sourceModel.setGroupCollapsed(index, !collapseCurrent);
		}
	}
	
	public void applyFilter(StatusCallback filterListener) {
		tableModel.setFilterListener(filterListener);
	}
	
	public void applyEditorModel(ParameterChangeListener editorModel) {
		cellEditor.setListener(editorModel);
	}
	
	public Object getRowObject(int row) {
		return sourceModel.getValue(row);
	}
	
	public void setRowObject(int row, Object value) {
		sourceModel.setValue(row, value);
	}
	
	public Object getRowData(int row) {
		return sourceModel.getNodeAt(row);
	}
}
