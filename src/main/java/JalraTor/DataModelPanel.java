package JalraTor;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTree;
import javax.swing.SpinnerNumberModel;
import javax.swing.table.DefaultTableModel;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

/**
 * The data model tab: the tables and views of the connection with their columns, a query preview,
 * and the procedures and views that the provider can run and create.
 */
class DataModelPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	/**
	 * What the connection allows: running procedures, and creating views where it has a location
	 * to keep them.
	 */
	static class Options {
		boolean proceduresEnabled;
		boolean locationEnabled;
		boolean locationEditable;
	}

	final Options options = new Options();

	private ResultVisitor provider;
	private boolean loaded;

	private final DefaultMutableTreeNode root = new DefaultMutableTreeNode("Data Model");
	private final DefaultTreeModel treeModel = new DefaultTreeModel(root);
	private final JTree tree = new JTree(treeModel);
	private final DefaultTableModel columnsModel = new DefaultTableModel(new Object[] { "Column" }, 0);
	private final DefaultTableModel previewModel = new DefaultTableModel();
	private final JTextArea query = new JTextArea(4, 40);
	private final JSpinner maxRows = new JSpinner(new SpinnerNumberModel(100, 1, 100000, 10));
	private final JLabel status = new JLabel(" ");
	private final JButton executeProcedure = new JButton("Execute Procedure");
	private final JButton createView = new JButton("Create View");

	DataModelPanel() {
		super(new BorderLayout(5, 5));

		JPanel previewPanel = new JPanel(new BorderLayout(5, 5));
		JPanel queryButtons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		JButton preview = new JButton("Preview");
		queryButtons.add(new JLabel("Max rows"));
		queryButtons.add(maxRows);
		queryButtons.add(preview);
		JPanel queryPanel = new JPanel(new BorderLayout());
		queryPanel.add(new JScrollPane(query), BorderLayout.CENTER);
		queryPanel.add(queryButtons, BorderLayout.SOUTH);
		previewPanel.add(queryPanel, BorderLayout.NORTH);
		previewPanel.add(new JScrollPane(new JTable(previewModel)), BorderLayout.CENTER);

		JSplitPane details = new JSplitPane(JSplitPane.VERTICAL_SPLIT, new JScrollPane(new JTable(columnsModel)), previewPanel);
		add(new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(tree), details), BorderLayout.CENTER);

		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(executeProcedure);
		buttons.add(createView);
		JPanel south = new JPanel(new BorderLayout());
		south.add(status, BorderLayout.CENTER);
		south.add(buttons, BorderLayout.EAST);
		add(south, BorderLayout.SOUTH);

		tree.setCellRenderer(new MetaDataTreeCellRenderer());
		tree.addTreeSelectionListener(e -> showSelected());
		preview.addActionListener(e -> preview());
		executeProcedure.addActionListener(e -> runAndReload(true));
		createView.addActionListener(e -> runAndReload(false));
	}

	public void setProvider(ResultVisitor provider) {
		this.provider = provider;
	}

	/**
	 * Forgets what was loaded, so that the next loadData asks the provider again.
	 */
	public void clearData() {
		loaded = false;
		root.removeAllChildren();
		treeModel.reload();
		columnsModel.setRowCount(0);
		previewModel.setRowCount(0);
		previewModel.setColumnCount(0);
		status.setText(" ");
	}

	/**
	 * Lists the tables and views, once until the data is cleared.
	 */
	public void loadData() {
		executeProcedure.setEnabled(options.proceduresEnabled);
		createView.setEnabled(options.locationEnabled && options.locationEditable);
		if (loaded || provider == null) {
			return;
		}
		root.removeAllChildren();
		NamedColumnGroup tables = new NamedColumnGroup();
		provider.loadTables(tables);
		NamedColumnGroup views = new NamedColumnGroup();
		provider.loadViews(views);

		Map<String, DefaultMutableTreeNode> schemas = new LinkedHashMap<String, DefaultMutableTreeNode>();
		StringBuilder errors = new StringBuilder();
		for (NamedColumnGroup group : new NamedColumnGroup[] { tables, views }) {
			if (group.getColumns() == null) {
				errors.append(errors.length() > 0 ? " " : "").append(group.getName());
				continue;
			}
			for (ValueHolder2 item : group.getColumns()) {
				String catalog = item instanceof TableDescriptor ? ((TableDescriptor) item).getId() : ((SchemaRef) item).getCatalog();
				String schema = item instanceof TableDescriptor ? ((TableDescriptor) item).getName() : ((SchemaRef) item).getSchema();
				schemaNode(schemas, catalog, schema).add(new DefaultMutableTreeNode(item, false));
			}
		}
		treeModel.reload();
		status.setText(errors.length() > 0 ? errors.toString() : " ");
		loaded = true;
	}

	/**
	 * The node of the schema under the node of its catalog, made on first use; the tree holds
	 * catalogs, their schemas, and the tables and views of each schema.
	 */
	private DefaultMutableTreeNode schemaNode(Map<String, DefaultMutableTreeNode> schemas, String catalog, String schema) {
		String key = catalog + "\u0000" + schema;
		DefaultMutableTreeNode node = schemas.get(key);
		if (node == null) {
			DefaultMutableTreeNode catalogNode = null;
			for (int i = 0; i < root.getChildCount(); i++) {
				DefaultMutableTreeNode child = (DefaultMutableTreeNode) root.getChildAt(i);
				if (String.valueOf(catalog).equals(String.valueOf(child.getUserObject()))) {
					catalogNode = child;
				}
			}
			if (catalogNode == null) {
				catalogNode = new DefaultMutableTreeNode(new LiteralText(catalog));
				root.add(catalogNode);
			}
			node = new DefaultMutableTreeNode(new SchemaNode3(schema));
			catalogNode.add(node);
			schemas.put(key, node);
		}
		return node;
	}

	private void showSelected() {
		DefaultMutableTreeNode node = (DefaultMutableTreeNode) tree.getLastSelectedPathComponent();
		Object item = node == null ? null : node.getUserObject();
		List<ColumnRow> columns = null;
		String error = null;
		if (item instanceof TableDescriptor) {
			TableDescriptor table = (TableDescriptor) item;
			provider.loadTableColumns(table);
			columns = table.getColumns();
			error = table.getFilter();
			query.setText(provider.buildSelectQuery(table));
		} else if (item instanceof SchemaRef) {
			SchemaRef view = (SchemaRef) item;
			provider.loadViewColumns(view);
			columns = view.getColumns();
			error = view.getError();
		} else {
			return;
		}
		columnsModel.setRowCount(0);
		if (columns != null) {
			for (ColumnRow column : columns) {
				columnsModel.addRow(new Object[] { column.getValue() });
			}
		}
		status.setText(error == null ? " " : error);
	}

	private void preview() {
		if (provider == null || query.getText().trim().length() == 0) {
			return;
		}
		QueryPreviewRequest request = new QueryPreviewRequest(query.getText().trim(), ((Number) maxRows.getValue()).intValue());
		provider.previewQuery(request);

		previewModel.setRowCount(0);
		previewModel.setColumnCount(0);
		for (ColumnRow column : request.getColumns()) {
			previewModel.addColumn(column.getValue());
		}
		for (DataRow row : request.getRows()) {
			previewModel.addRow(row.getValues());
		}
		status.setText(request.getError() == null ? request.getRows().size() + " rows" : request.getError());
	}

	/**
	 * Runs a procedure or creates a view; the tables and views are listed again when it worked,
	 * since either may change them.
	 */
	private void runAndReload(boolean procedure) {
		if (provider == null) {
			return;
		}
		FieldSpec result = new FieldSpec();
		if (procedure) {
			provider.executeProcedure(result);
		} else {
			provider.createView(result);
		}
		if (result.isEnabled()) {
			clearData();
			loadData();
			status.setText(procedure ? "The procedure ran." : "The view " + result.getValue() + " was created.");
		} else if (result.getName() != null) {
			status.setText(result.getName());
		}
	}
}
