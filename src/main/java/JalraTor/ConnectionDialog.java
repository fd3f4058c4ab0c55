/*
 * Builds and tests JDBC connection strings in a Swing window, and lets the user browse tables,
 * views, procedures and query previews over the same settings. Property definitions read from a
 * JSON resource become PropertyEntry lists. Basic entries form a hierarchy in which a parent's
 * current value picks the children shown, while advanced entries form a flat, sectioned list that
 * is the source of every connection string. Each edit enters through onEntry, which syncs the
 * value into both lists and trees, refreshes the masked URL text, clears the data model panel and
 * drops the shared metadata connection so the next lookup reconnects with the new values. Test
 * Connection instead opens its own connection on a worker thread behind a modal progress dialog
 * and reports back through fields read once the dialog closes.
 */
package JalraTor;

import cdata.sql.ColumnInfo;
import cdata.sql.DbOptions;
import cdata.sql.Dialect;
import cdata.sql.IResultSet;
import cdata.sql.QueryParameter;
import cdata.sql.QueryParameterCollection;
import cdata.sql.SqlBuilder;
import cdata.sql.SqlCollection;
import cdata.sql.SqlParser;
import cdata.sql.SqlSelectStatement;
import cdata.sql.SqlTable;
import cdata.sql.SqlValueExpression;
import cdata.sql.SqlValueType;
import cdata.sql.SqlWildcardColumn;
import cdata.sql.StatementType;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URI;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.UUID;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The UI used to build connection strings.
 */
public class ConnectionDialog implements PropertyListener, StatusCallback, ResultVisitor, ActionListener, ChangeListener {
	public static final boolean DEBUG = false;

	/**
	 * Created as the last step of buildUi, so it is null while definitions load and for error
	 * dialogs raised before then; those dialogs have no owner window.
	 */
	private JFrame frame;

	/**
	 * basicTree is replaced by a new PropertyCollection on every buildPropertyTree call, while
	 * advancedTree is built once in buildAdvancedTab.
	 */
	private PropertyCollection basicTree;
	private PropertyCollection advancedTree;

	/**
	 * Every basic entry at every hierarchy level, in parse order. readPropertyDefinition appends
	 * an entry only after its children, so children come before their parent in this list.
	 */
	private final List<PropertyEntry> basicProperties = new ArrayList<PropertyEntry>();
	/**
	 * Flat list of advanced entries in file order; every connection string is built from this
	 * list, and basic edits are copied into it.
	 */
	private final List<PropertyEntry> advancedProperties = new ArrayList<PropertyEntry>();
	/**
	 * Only the basic entries currently shown, in display order; rebuilt by populateBasicModel, and
	 * the only list findBasicProperty searches.
	 */
	private List<PropertyEntry> visibleBasicProperties = new ArrayList<PropertyEntry>();

	private final List<List<Object>> rows = new ArrayList<List<Object>>();

	private JTabbedPane tabbedPane;

	private ConfigTreeModel basicModel;
	private ConfigTreeModel advancedModel;

	private JScrollPane basicScroll;

	private JButton testButton;
	private JButton copyButton;
	private JButton closeButton;
	private JButton helpButton;

	private JLabel statusLabel;
	private LabelTextArea statusDetail;
	private JTextArea connectionStringArea;
	private DataModelPanel dataModelPanel;
	
	private Color background = new Color(240, 240, 240);

	private String initialConnectionString;
	/**
	 * Set by the test worker after a successful open, including persisted properties, and cleared
	 * on every edit; copyConnectionString prefers it over a rebuilt string.
	 */
	private String lastConnectionString;
	/**
	 * formatString and urlParamNames are filled once by parseUrlPattern; both stay null when the
	 * URL pattern is disabled or absent, and the URL then holds only the prefix and key=value
	 * pairs.
	 */
	private String formatString = null;
	private String[] urlParamNames = null;
	
	/**
	 * Shared connection for the data model callbacks, created lazily by getConnection and
	 * disconnected after every property edit.
	 */
	private MetadataConnection connection;
	/**
	 * testThread, testCanceled and testException are written by the worker thread or the cancel
	 * button and read by testConnection once the modal dialog returns.
	 */
	private Thread testThread;
	private boolean testCanceled = false;

	private Exception testException;

	/**
	 * Uses the two-argument constructor with no initial connection string.
	 */
	public ConnectionDialog(String language) {
		this(language, null);
	}
	
	/**
	 * On a headless system only a message is printed and the frame stays null. Otherwise the
	 * language is fixed first, then the UI is built and the URL pattern parsed; any failure ends
	 * in a message dialog rather than an exception.
	 */
	public ConnectionDialog(String language, String initialConnectionString) {
		if (GraphicsEnvironment.isHeadless()) {
			System.out.println(Messages.localize(Messages.MSG_HEADLESS));
			return;
		}

		this.initialConnectionString = initialConnectionString;

		// Build the dialog
		try {
			// Only "en" and "jp" are accepted; any other value, for example "de", falls back to
			// "en".
			if (!StringUtils3.isEqual("en", language) && !StringUtils3.isEqual("jp", language)) {
				language = "en";
			}
			
			MessageFormatter.setLanguage(language);
			
			buildUi();		
			parseUrlPattern();
		} catch (Exception ex) {
			JOptionPane.showMessageDialog(frame != null ? frame : null, toHtml(Messages.localize(Messages.MSG_CONNECT_DIALOG_FAILED, new Object[] { StringUtils3.getErrorMessage(ex) })));
		}
	}

	/**
	 * Create dialog appropriate for current OS, and show it to the user.
	 */
	public void show() {
		// Set the look and feel
		try {
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (Exception ex) {
			System.out.println(StringUtils3.getErrorMessage(ex));
		}

		try {
			SwingUtilities.updateComponentTreeUI(frame);

			Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
			Dimension frameSize = frame.getPreferredSize();
			
			// Centering uses the preferred size before pack, for example a 1920x1080 screen and
			// the 600x550 preferred size give (660, 265).
			int x = (screenSize.width - frameSize.width) / 2;
			int y = (screenSize.height - frameSize.height) / 2;
			
			frame.setLocation(x, y);
			frame.pack();

			frame.setVisible(true);
		} catch (Exception ex) {
			JOptionPane.showMessageDialog(frame, toHtml(Messages.localize(Messages.MSG_CONNECT_DIALOG_FAILED, new Object[] { StringUtils3.getErrorMessage(ex) })));
		}
	}

	/**
	 * The first command-line argument, when present, selects the language.
	 */
	public static void main(String[] args) {
		new ConnectionDialog(args.length > 0 ? args[0] : "en").show();
	}

	@Override
	public void actionPerformed(ActionEvent event) {
		if (event.getSource() == testButton) {
			testConnection();
		} else if (event.getSource() == copyButton) {
			copyConnectionString();
		} else if (event.getSource() == helpButton) {
			openHelp();
		} else if (event.getSource() == closeButton) {
			exitApplication();
		}
	}

	@Override
	public void onEntry(String propertyName, String value) {
		applyPropertyValue(propertyName, value);

		// In advanced-only mode there is no basic tab or basic model, so only the advanced side is
		// touched.
		if (!JdbcTypeNames.advancedOnly) {
			PropertyEntry basicEntry = findBasicProperty(propertyName);
			if (basicEntry != null) {
				// When the basic entry already holds this value the method returns here, skipping
				// the string refresh, the data clear and the disconnect.
				if (!StringUtils3.isEqual(basicEntry.getEffectiveValue().toString(), value)) {
					basicEntry.setValue(value);

					int index = basicModel.indexOfName(propertyName);
					if (index > -1) {
						basicTree.updateValue(index, value);
					}
				} else {
					return;
				}
			}

			// Tab 0 is Basic because buildBasicTab adds it first, so an edit made there is
			// mirrored into the advanced model and an edit on the Advanced tab into the basic
			// model.
			if (tabbedPane.getSelectedIndex() == 0) {
				int index = advancedModel.indexOfName(propertyName);
				if (index > -1) {
					advancedModel.setValueAt(index, value);
				}
			} else {
				int index = basicModel.indexOfName(propertyName);
				if (index > -1) {
					basicModel.setValueAt(index, value);
				}
			}

			// A changed hierarchy parent rebuilds the basic model so its children match the new
			// value, then replaces the tree; the loop then copies each visible entry's effective
			// value into its advanced entry so newly shown children also reach the connection
			// string.
			if (basicEntry != null && basicEntry.hasChildren) {
				populateBasicModel(basicEntry.name, value);
				buildPropertyTree(basicModel);

				for (PropertyEntry child : visibleBasicProperties) {
					applyPropertyValue(child.propertyName, child.getEffectiveValue());
				}
			}
		}

		// Clearing the tested string makes Copy rebuild from the current values instead of copying
		// a string that no longer matches them.
		lastConnectionString = null;
		connectionStringArea.setText(buildMaskedConnectionString());
		
		dataModelPanel.clearData();
		
		// Dropping the shared connection makes the next getConnection reconnect with the edited
		// settings.
		disconnect();
	}

	@Override
	public void onStatus(boolean status, String message) {
		if (status) {
			statusLabel.setText(message);
			statusDetail.setText("");
		} else {
			PropertyEntry entry = findAdvancedProperty(message);

			String name = entry != null ? entry.propertyName : message;
			String description = entry != null ? entry.description : "";

			statusLabel.setText(name);
			statusDetail.setText(description);
		}
	}

	@Override
	public void stateChanged(ChangeEvent event) {
		JTabbedPane tabbedPane = (JTabbedPane) event.getSource();
		String selected = tabbedPane.getTitleAt(tabbedPane.getSelectedIndex());

		if (StringUtils3.isEqual(selected, Messages.localize(Messages.MSG_TAB_BASIC)) || StringUtils3.isEqual(selected, Messages.localize(Messages.MSG_TAB_ADVANCED))) {
			// Index 1 is the Advanced tab, so the row for the property named in the status label
			// is selected there to keep the selection in step across tabs.
			if (this.tabbedPane.getSelectedIndex() == 1) {
				String name = statusLabel.getText();
				int index = advancedModel.indexOfName(name);
				if (index > -1) {
					advancedTree.selectRow(index);
				}
			} else if (visibleBasicProperties.size() > 0) {
				String name = statusLabel.getText();
				PropertyEntry entry = findBasicProperty(name);

				// When the status label names no visible basic property, row 1 is selected and the
				// first visible entry's name and description are shown.
				if (entry == null) {
					basicTree.selectRow(1);
					statusLabel.setText(visibleBasicProperties.get(0).propertyName);
					statusDetail.setText(visibleBasicProperties.get(0).description);
				} else {
					int index = basicModel.indexOfName(name);
					if (index > -1) {
						basicTree.selectRow(index);
					}
				}
			}
		} else if (StringUtils3.isEqual(selected, Messages.localize(Messages.MSG_TAB_DATA_MODEL))) {
			applyDataModelSettings();
			dataModelPanel.loadData();
		}
	}

	@Override
	public void loadTables(NamedColumnGroup namedColumnGroup) {
		List<ValueHolder2> tables = new ArrayList<ValueHolder2>();

		try {
			MetadataConnection connection = getConnection();

			if (connection.getLastError() != null) {
				throw connection.getLastError();
			}

			List<String[]> rows = connection.getTables();

			// Rows with fewer than four fields are skipped. The fields map to the descriptor's id,
			// name, code and fourth value, which loadTableColumns and buildSelectQuery read back
			// as catalog, schema and table.
			for (String[] row : rows) {
				if (row.length >= 4) {
					tables.add(new TableDescriptor(row[0], row[1], row[2], row[3]));
				}
			}

			namedColumnGroup.setColumns(tables);
		} catch (Exception ex) {
			namedColumnGroup.setName(ex.getMessage());
		}
	}

	@Override
	public void loadTableColumns(TableDescriptor tableDescriptor) {
		String catalogName = tableDescriptor.getId();
		String schemaName = tableDescriptor.getName();
		String tableName = tableDescriptor.getCode();

		List<ColumnRow> columns = new ArrayList<ColumnRow>();

		try {
			MetadataConnection connection = getConnection();

			List<String[]> rows = connection.getColumns(catalogName, schemaName, tableName);

			for (String[] row : rows) {
				ColumnRow column = new ColumnRow(row[0], row[1], row[2], row[3], row[4], row[5]);
				columns.add(column);
			}

			tableDescriptor.setColumns(columns);
		} catch (Exception ex) {
			tableDescriptor.setFilter(ex.getMessage());
		}
	}

	@Override
	public void loadViews(NamedColumnGroup namedColumnGroup) {
		List<ValueHolder2> views = new ArrayList<ValueHolder2>();

		try {
			MetadataConnection connection = getConnection();

			if (connection.getLastError() != null) {
				throw connection.getLastError();
			}

			List<String[]> rows = connection.getViews();

			for (String[] row : rows) {
				if (row.length >= 3) {
					views.add(new SchemaRef(row[0], row[1], row[2]));
				}
			}

			namedColumnGroup.setColumns(views);
		} catch (Exception ex) {
			namedColumnGroup.setName(ex.getMessage());
		}
	}

	@Override
	public void loadViewColumns(SchemaRef schemaRef) {
		String catalogName = schemaRef.getCatalog();
		String schemaName = schemaRef.getSchema();
		String tableName = schemaRef.getViewName();

		List<ColumnRow> columns = new ArrayList<ColumnRow>();

		try {
			MetadataConnection connection = getConnection();

			List<String[]> rows = connection.getColumns(catalogName, schemaName, tableName);

			for (String[] row : rows) {
				ColumnRow column = new ColumnRow(row[0], row[1], row[2], row[3], row[4], row[5]);
				columns.add(column);
			}

			schemaRef.setColumns(columns);
		} catch (Exception ex) {
			schemaRef.setError(ex.getMessage());
		}
	}

	@Override
	public void executeProcedure(final FieldSpec fieldSpec) {
		final ParameterDialog paramPanel = new ParameterDialog(frame);
		paramPanel.setCallback(new Callback2() {
			@Override
			public void handle(ClientRecord eventArgs) {
				QueryParameterCollection procedureParams = new QueryParameterCollection();
				for (String key : eventArgs.getParams().keySet()) {
					procedureParams.add(new QueryParameter(key, eventArgs.getParams().get(key)));
				}

				MetadataConnection meta = getConnection();
				try {
					meta.executeStatement(eventArgs.getValue(), procedureParams);
					meta.resetSchemaCache();
					eventArgs.setFlag(true);
					fieldSpec.setEnabled(true);
				} catch (Exception ex) {
					eventArgs.setFlag(false);
					eventArgs.setName(ex.getMessage());
					fieldSpec.setEnabled(false);
					fieldSpec.setName(ex.getMessage());
				}
			}
		});


		try {
			boolean hasRows = false;
			MetadataConnection meta = getConnection();

			// Null rows and rows that StoredProcedure.fromMetadata turns into null are skipped and
			// do not count toward showing the dialog.
			for (HashMap[] row : meta.getProcedureInfo()) {
				if (row != null) {
					StoredProcedure sproc = StoredProcedure.fromMetadata(row);
					if (sproc == null) {
						continue;
					}

					hasRows = true;
					paramPanel.addProcedure(sproc);
				}
			}

			if (hasRows) {
				paramPanel.showDialog();
			}
		}
		catch(Exception ex){
		}
	}

	@Override
	public void createView(final FieldSpec fieldSpec) {
		CredentialDialog credentialDialog = new CredentialDialog(frame);

		credentialDialog.setListener(new NewViewListener() {
			@Override
			public void visit(CredentialEvent eventArgs) {
				String credentialName = eventArgs.getName();
				String credential = eventArgs.getValue();

				MetadataConnection connection = getConnection();
				try {
					connection.createView(credentialName, credential);
					eventArgs.setSuccess(true);
					fieldSpec.setEnabled(true);
					fieldSpec.setValue(credentialName);
				} catch (Exception ex) {
					eventArgs.setError(ex.getMessage());
					eventArgs.setSuccess(false);
					fieldSpec.setName(ex.getMessage());
					fieldSpec.setEnabled(false);
				}
			}
		});

		credentialDialog.showDialog();
	}

	@Override
	public String buildSelectQuery(TableDescriptor tableDescriptor) {
		String openQuote = DataAccessProvider.optionBuilder.getConfigAsString(DbOptions.IdentifierOpenQuote, "\"");
		String closeQuote = DataAccessProvider.optionBuilder.getConfigAsString(DbOptions.IdentifierCloseQuote, "\"");

		StringBuilder sb = new StringBuilder();
		sb.append("SELECT * FROM ");
		if (!StringUtils3.isNullOrEmpty(tableDescriptor.getId())) {
			sb.append(openQuote).append(tableDescriptor.getId()).append(closeQuote).append(".");
		}

		if (!StringUtils3.isNullOrEmpty(tableDescriptor.getName())) {
			sb.append(openQuote).append(tableDescriptor.getName()).append(closeQuote).append(".");
		}

		sb.append(openQuote).append(tableDescriptor.getCode()).append(closeQuote);
		return sb.toString();
	}

	@Override
	public void previewQuery(QueryPreviewRequest queryDialogArgs) {
		String query = queryDialogArgs.getQuery();
		int maxRows = queryDialogArgs.getMaxRows();

		List<ColumnRow> columns = new ArrayList<ColumnRow>();
		List<DataRow> rows = new ArrayList<DataRow>();

		IResultSet resultSet = null;
		
		try{
			MetadataConnection metadataConnection = getConnection();
			query = wrapWithRowLimit(metadataConnection.getConnection(), query, maxRows);
			resultSet = metadataConnection.executeQuery(query);

			ColumnInfo[] metadata = resultSet.getMetadata();

			for (int i = 0; i < metadata.length; i++) {
				ColumnRow column = new ColumnRow(metadata[i].getColumnAlias(), metadata[i].getDataTypeName(), metadata[i].getColumnSize() + "", metadata[i].getIsKey() + "", metadata[i].getIsReadonly() + "", metadata[i].getDescription());

				columns.add(column);
			}

			final int rowMaxLength = maxRows; // set the maximum rows- this will force our preview

			int x = 0;
			// The loop also stops at the row count, so at most maxRows rows are kept even when the
			// rewritten query returns more.
			while (resultSet.next() && x < rowMaxLength) {
				Object[] output = new Object[metadata.length];

				for (int i = 0; i < metadata.length; i++) {
					output[i] = resultSet.getValue(i, Types.VARCHAR);
				}

				rows.add(new DataRow(output));
				x++;
			}
		} catch (Exception ex) {
			queryDialogArgs.setError(ex.getMessage());
		} finally {
			queryDialogArgs.setRows(rows);
			queryDialogArgs.setColumns(columns);
			if (resultSet != null) {
				try { resultSet.close(); } catch (Exception e) {}
			}
		}
	}

	private String wrapWithRowLimit(ConnectionContext connectionContext, String query, int maxRows) throws Exception {
		// wrap the query in a select with max row count configuration
		// detect the dialect, and references within this query to determine how to wrap the query

		Dialect dialect = connectionContext.getParserContext();
		SqlParser parser = SqlParser.Parse(query, dialect);
		// A parsed SELECT becomes the inner query of a new statement aliased q, selecting * with a
		// numeric limit. For example "SELECT a FROM t" with maxRows 100 becomes a select of * from
		// (SELECT a FROM t) q limited to 100, written in the form the dialect's builder produces.
		if (parser.getStatementType() == StatementType.SELECT && parser.getSelect() != null) {
			SqlSelectStatement newSql = new SqlSelectStatement(dialect);

			SqlTable nestedTable =
					SqlTable.createNestedQueryBuilder(parser.getSelect())
							.setAlias("q")
							.build();

			newSql.setTable(nestedTable);

			SqlCollection tempColumns = new SqlCollection<>();
			SqlWildcardColumn wildcardColumn = new SqlWildcardColumn();
			tempColumns.add(wildcardColumn);

			newSql.setColumns(tempColumns);

			SqlValueExpression limitExpr = new SqlValueExpression(SqlValueType.NUMBER, maxRows + "");

			newSql.setLimitExpr(limitExpr);

			SqlBuilder sqlBuilder = SqlBuilder.createBuilder(dialect);
			sqlBuilder.setStatement(newSql);
			query = sqlBuilder.build();

		} else if (parser.getFailedParseException() != null) {
			if (!connectionContext.isPassThrough()) {
				throw parser.getFailedParseException();
			}
			// unparsed statements are passed through unchanged when the connection allows them
		} else {
			// Statements that parse but are not SELECTs are refused with the localized SELECT-only
			// message.
			throw new Exception(Messages.localize(Messages.MSG_SELECT_ONLY));
		}

		return query;
	}

	/**
	 * Creates the shared connection once and reconnects whenever its inner connection is null or
	 * closed, using every advanced value. A failed connect is left in getLastError, which some
	 * callers check.
	 */
	private MetadataConnection getConnection() {
		if (connection == null) {
			connection = new MetadataConnection();
		}

		if (connection.getConnection() == null || !connection.getConnection().isOpen()) {
			String connectionString = buildConnectionString();
			connection.connect(connectionString);
		}

		return connection;
	}

	private void disconnect() {
		if (connection != null) {
			connection.disconnect();
		}
	}

	/**
	 * Must run before loadData so the panel's options match the connection; both location flags
	 * follow hasLocation together.
	 */
	private void applyDataModelSettings() {
		MetadataConnection connection = getConnection();

		dataModelPanel.options.proceduresEnabled = connection.hasProcedures();

		if (connection.hasLocation()) {
			dataModelPanel.options.locationEnabled = true;
			dataModelPanel.options.locationEditable = true;
		} else {
			dataModelPanel.options.locationEnabled = false;
			dataModelPanel.options.locationEditable = false;
		}
	}

	/**
	 * Touches only the advanced side; a name with no advanced entry is ignored.
	 */
	private void applyPropertyValue(String propertyName, Object value) {
		PropertyEntry advancedEntry = findAdvancedProperty(propertyName);
		if (advancedEntry != null) {
			advancedEntry.setValue(value);

			int index = advancedModel.indexOfName(propertyName);
			if (index > -1) {
				advancedTree.updateValue(index, value);
			}
		}
	}

	/**
	 * Children match on level, the parent's random id and the hierarchy rule key they were
	 * declared under. For example a parent with id X and current value "A" has as children the
	 * level-2 entries with parentId X and parentValue "A".
	 */
	private List<PropertyEntry> findEntries(String parentId, String parentName, int level) {
		List<PropertyEntry> children = new ArrayList<PropertyEntry>();

		for (PropertyEntry property : basicProperties) {
			if (property.level == level && StringUtils3.isEqual(property.parentId, parentId) && StringUtils3.isEqual(property.parentValue, parentName)) {
				children.add(property);
			}
		}

		return children;
	}

	/**
	 * loadPropertyDefinitions must run before the tabs are built because they read the property
	 * lists. The frame is created last, so any dialog raised earlier has no owner.
	 */
	private void buildUi() {
		// Define description panel
		JPanel descriptionPanel = new JPanel(new BorderLayout());
		descriptionPanel.setBackground(background);

		descriptionPanel.setBorder(javax.swing.BorderFactory.createTitledBorder(Messages.localize(Messages.MSG_JDBC_URL_DIALOG_DESC)));

		JLabel testInstruction = new JLabel(Messages.localize(Messages.MSG_TEST_CONNECTION_HINT));
		testInstruction.setBorder(new EmptyBorder(4, 4, 4, 4));
		descriptionPanel.add(testInstruction, BorderLayout.NORTH);

		// build connection panel
		JPanel connectionPanel = new JPanel(new BorderLayout());
		connectionPanel.setBorder(javax.swing.BorderFactory.createTitledBorder(Messages.localize(Messages.MSG_CONNECTION_PROPERTIES)));
		connectionPanel.setBackground(background);

		// build tab settings
		tabbedPane = new JTabbedPane();

		loadPropertyDefinitions();

		if (!JdbcTypeNames.advancedOnly) {
			buildBasicTab();
			buildAdvancedTab();
			tabbedPane.addChangeListener(ConnectionDialog.this);
		} else {
			buildAdvancedTab();
		}

		connectionPanel.add(tabbedPane);

		// add the name and description labels at the bottom of connection panel
		JPanel descriptionLabelsPanel = new JPanel(new BorderLayout());
		String name = "";
		String description = "";

		// The status label starts on the first advanced entry's name and description, or stays
		// empty when there are none.
		if (advancedProperties.size() > 0) {
			PropertyEntry firstEntry = advancedProperties.get(0);
			name = firstEntry.name;
			description = firstEntry.description;
		}

		statusLabel = new JLabel();
		Font defaultLabelFont = new JLabel().getFont();
		// Bold is added to the default label font's style so the label keeps the platform font and
		// size.
		statusLabel.setFont(defaultLabelFont.deriveFont(defaultLabelFont.getStyle() | Font.BOLD));
		statusLabel.setText(name);
		descriptionLabelsPanel.setBorder(new EmptyBorder(4, 2, 4, 2));
		descriptionLabelsPanel.add(statusLabel, BorderLayout.NORTH);

		statusDetail = new LabelTextArea("");
		statusDetail.setText(description);
		descriptionLabelsPanel.add(statusDetail);
		connectionPanel.add(descriptionLabelsPanel, BorderLayout.SOUTH);

		// Define connection string panel
		JPanel connectionStringPanel = new JPanel(new BorderLayout());
		connectionStringPanel.setBorder(javax.swing.BorderFactory.createTitledBorder(Messages.localize(Messages.MSG_CONNECTION_STRING)));
		connectionStringPanel.setBackground(background);

		connectionStringArea = new JTextArea();
		connectionStringArea.setRows(3);
		connectionStringArea.setLineWrap(true);
		connectionStringArea.setEditable(false);
		// Only the URL prefix shows until the first edit, when onEntry replaces it with the masked
		// string.
		connectionStringArea.setText(JdbcTypeNames.urlPrefix);
		connectionStringArea.setFont(connectionStringArea.getFont().deriveFont(11.0f));

		JScrollPane scrollPane = new JScrollPane(connectionStringArea);
		scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
		connectionStringPanel.add(scrollPane, BorderLayout.NORTH);

		JPanel connectionTabPanel = new JPanel(new BorderLayout());
		connectionTabPanel.setBorder(new EmptyBorder(10, 6, 0, 6));
		connectionTabPanel.add(descriptionPanel, BorderLayout.NORTH);
		connectionTabPanel.add(connectionPanel);

		JPanel productInfoPanel = new JPanel();
		productInfoPanel.setBorder(javax.swing.BorderFactory.createTitledBorder(Messages.localize(Messages.MSG_PRODUCT_INFO)));
		productInfoPanel.setLayout(new BoxLayout(productInfoPanel, BoxLayout.Y_AXIS));
		JPanel productPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		JLabel productLabel = new JLabel();
		productLabel.setText(JdbcTypeNames.getProperty("Product"));
		productPanel.add(productLabel);
		productInfoPanel.add(productPanel);

		JPanel versionPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		JLabel versionLabel = new JLabel();
		versionLabel.setText("Version " + JdbcTypeNames.getProperty("Version"));
		versionPanel.add(versionLabel);
		productInfoPanel.add(versionPanel);

		JPanel copyrightPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		JLabel copyrightLabel = new JLabel();
		copyrightLabel.setText("<html>" + JdbcTypeNames.copyright + " - </html>");
		copyrightPanel.add(copyrightLabel);

		JLabel websiteLabel = new JLabel();
		websiteLabel.setText("<html><a href=\"\">" + JdbcTypeNames.websiteUrl + "</a></html>");
		websiteLabel.setBorder(new EmptyBorder(1, 1, 1, 1));
		websiteLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		websiteLabel.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
					try {
						Desktop.getDesktop().browse(new URI(JdbcTypeNames.websiteUrl));
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			}
		});

		copyrightPanel.add(websiteLabel);
		productInfoPanel.add(copyrightPanel);

		JPanel licensePanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		JLabel licenseLabel = new JLabel();
		licenseLabel.setText(JdbcTypeNames.license);
		licensePanel.add(licenseLabel);
		productInfoPanel.add(licensePanel);
		
		JPanel additionalInfoNamePanel = new JPanel(new BorderLayout());
		JLabel labelName = new JLabel("  Name:");
		labelName.setPreferredSize(new Dimension(80, 20));
		additionalInfoNamePanel.add(labelName, BorderLayout.WEST);
		additionalInfoNamePanel.add(new LabelTextField(JdbcTypeNames.displayName), BorderLayout.CENTER);
		JPanel additionalInfoNamePanel2 = new JPanel(new BorderLayout());
		additionalInfoNamePanel2.add(new JLabel(" "), BorderLayout.NORTH); // spacer
		additionalInfoNamePanel2.add(additionalInfoNamePanel, BorderLayout.CENTER);

		JPanel additionalInfoLocationPanel = new JPanel(new BorderLayout());
		JLabel labelLocation = new JLabel("  Location:");
		labelLocation.setPreferredSize(new Dimension(80, 20));
		additionalInfoLocationPanel.add(labelLocation, BorderLayout.WEST);
		additionalInfoLocationPanel.add(new LabelTextField(StringUtils3.combinePath(JdbcTypeNames.getProperty("Location"), "")), BorderLayout.CENTER);

		JPanel additionalInfoJavaVersionPanel = new JPanel(new BorderLayout());
		JLabel labelJavaVersion = new JLabel("  Java Version:");
		labelJavaVersion.setPreferredSize(new Dimension(80, 20));
		additionalInfoJavaVersionPanel.add(labelJavaVersion, BorderLayout.WEST);
		additionalInfoJavaVersionPanel.add(new LabelTextField(JdbcTypeNames.getProperty("Environment")), BorderLayout.CENTER);
		JPanel additionalInfoJavaVersionPanel2 = new JPanel(new BorderLayout());
		additionalInfoJavaVersionPanel2.add(new JLabel(" "), BorderLayout.NORTH); // spacer
		additionalInfoJavaVersionPanel2.add(additionalInfoJavaVersionPanel, BorderLayout.CENTER);
		
		JPanel additionalInfoList = new JPanel();
		additionalInfoList.setLayout(new BoxLayout(additionalInfoList, BoxLayout.Y_AXIS));
		additionalInfoNamePanel2.setAlignmentX(Component.LEFT_ALIGNMENT);
		additionalInfoLocationPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
		additionalInfoJavaVersionPanel2.setAlignmentX(Component.LEFT_ALIGNMENT);
		additionalInfoList.add(additionalInfoNamePanel2);
		additionalInfoList.add(additionalInfoLocationPanel);
		additionalInfoList.add(additionalInfoJavaVersionPanel2);
		
		JPanel additionalInfoPanel = new JPanel(new BorderLayout());
		additionalInfoPanel.setBorder(javax.swing.BorderFactory.createTitledBorder(Messages.localize(Messages.MSG_ADDITIONAL_INFO)));
		additionalInfoPanel.add(additionalInfoList, BorderLayout.NORTH);

		JPanel techDocPanel = new JPanel();
		techDocPanel.setBorder(javax.swing.BorderFactory.createTitledBorder(Messages.localize(Messages.MSG_TECH_RESOURCES)));
		techDocPanel.setLayout(new BoxLayout(techDocPanel, BoxLayout.Y_AXIS));

		JPanel docLinkPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		JLabel docLink = new JLabel();
		docLink.setText("<html><a href=\"\">" + Messages.localize(Messages.MSG_PRODUCT_DOCS) + "</a></html>");
		docLink.setBorder(new EmptyBorder(1, 1, 1, 1));
		docLink.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		docLink.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				openHelp();
			}
		});
		docLinkPanel.add(docLink);
		techDocPanel.add(docLinkPanel);

		JPanel supportPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		JLabel supportLabel = new JLabel();
		supportLabel.setText("<html><a href=\"\">" + Messages.localize(Messages.MSG_CONTACT_SUPPORT) + "</a></html>");
		supportLabel.setBorder(new EmptyBorder(1, 1, 1, 1));
		supportLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		supportLabel.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
					try {
						Desktop.getDesktop().browse(new URI(Messages.localize(Messages.MSG_SUPPORT_URL)));
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			}
		});
		supportPanel.add(supportLabel);
		techDocPanel.add(supportPanel);

		// Layout the aboutPanel
		JPanel aboutPanelL = new JPanel();
		aboutPanelL.setLayout(new BoxLayout(aboutPanelL, BoxLayout.Y_AXIS));
		productInfoPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
		additionalInfoPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
		techDocPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
		aboutPanelL.add(productInfoPanel);
		aboutPanelL.add(additionalInfoPanel);
		aboutPanelL.add(techDocPanel);

		JPanel spacerPanelA = new JPanel(new BorderLayout());
		spacerPanelA.add(new JLabel(" "), BorderLayout.NORTH); // spacer
		spacerPanelA.add(new JLabel(" "), BorderLayout.CENTER);
		spacerPanelA.add(new JLabel(" "), BorderLayout.SOUTH); // spacer
		spacerPanelA.setAlignmentX(Component.LEFT_ALIGNMENT);
		aboutPanelL.add(spacerPanelA);

		JPanel spacerPanelB = new JPanel(new BorderLayout());
		spacerPanelB.add(new JLabel(" "), BorderLayout.NORTH); // spacer
		spacerPanelB.add(new JLabel(" "), BorderLayout.CENTER);
		spacerPanelB.add(new JLabel(" "), BorderLayout.SOUTH); // spacer
		spacerPanelB.setAlignmentX(Component.LEFT_ALIGNMENT);
		aboutPanelL.add(spacerPanelB);

		JPanel spacerPanelC = new JPanel(new BorderLayout());
		spacerPanelC.add(new JLabel(" "), BorderLayout.NORTH); // spacer
		spacerPanelC.add(new JLabel(" "), BorderLayout.CENTER);
		spacerPanelC.add(new JLabel(" "), BorderLayout.SOUTH); // spacer
		spacerPanelC.setAlignmentX(Component.LEFT_ALIGNMENT);
		aboutPanelL.add(spacerPanelC);

		JPanel aboutPanel = new JPanel(new BorderLayout());
		aboutPanel.setBorder(new EmptyBorder(16, 16, 0, 16));
		aboutPanel.add(aboutPanelL, 0);

		JTabbedPane mainTabbedPane = new JTabbedPane();
		// A fully transparent focus color hides the focus indicator on tabs created after this
		// call.
		UIManager.put("TabbedPane.focus", new Color(0, 0, 0, 0));
		mainTabbedPane.addTab(Messages.localize(Messages.MSG_TAB_CONNECTION), null, connectionTabPanel);
		
		dataModelPanel = new DataModelPanel();
		// Registers this dialog as the panel's provider for the table, view, procedure and query
		// callbacks defined above.
		dataModelPanel.setProvider(this);
		mainTabbedPane.addTab(Messages.localize(Messages.MSG_TAB_DATA_MODEL), null, dataModelPanel);
		
		mainTabbedPane.addTab(Messages.localize(Messages.MSG_TAB_ABOUT), null, aboutPanel);
		// The main pane shares stateChanged with the property tabs, so the Data Model tab loads
		// its data when selected.
		mainTabbedPane.addChangeListener(this);

		JPanel finalButtonPanel = new JPanel();
		closeButton = new JButton(Messages.localize(Messages.MSG_BTN_CLOSE));
		closeButton.addActionListener(ConnectionDialog.this);
		closeButton.setPreferredSize(new Dimension(75, 25));
		finalButtonPanel.add(closeButton);
		
		helpButton = new JButton(Messages.localize(Messages.MSG_BTN_HELP));
		helpButton.addActionListener(ConnectionDialog.this);
		helpButton.setPreferredSize(new Dimension(75, 25));
		finalButtonPanel.add(helpButton);
		
		JPanel buttonPanel = new JPanel();
		testButton = new JButton(Messages.localize(Messages.MSG_BTN_TEST));
		testButton.addActionListener(ConnectionDialog.this);
		testButton.setPreferredSize(new Dimension(120, 25));
		buttonPanel.add(testButton);
		copyButton = new JButton(Messages.localize(Messages.MSG_BTN_COPY));
		copyButton.addActionListener(ConnectionDialog.this);
		copyButton.setPreferredSize(new Dimension(120, 25));
		buttonPanel.add(copyButton);

		JPanel footerPanel = new JPanel(new BorderLayout());
		footerPanel.setBackground(background);
		footerPanel.add(connectionStringPanel, BorderLayout.NORTH);
		footerPanel.add(buttonPanel, BorderLayout.WEST);
		footerPanel.add(finalButtonPanel, BorderLayout.EAST);
		connectionTabPanel.add(footerPanel, BorderLayout.SOUTH);

		frame = new JFrame();
		frame.setMinimumSize(new Dimension(450, 510));
		frame.setPreferredSize(new Dimension(600, 550));
		frame.setTitle(JdbcTypeNames.getProperty("Product"));
		frame.getContentPane().setLayout(new BorderLayout());
		frame.getContentPane().add(mainTabbedPane);
		frame.addWindowListener(new WindowAdapter() {
			// Closing the window ends the whole JVM, the same as the Close button.
			public void windowClosing(WindowEvent e) {
				System.exit(0);
			}
		});

	}

	/**
	 * The basic model must exist before the tree, and buildPropertyTree creates basicScroll on
	 * this first call, so the tab receives a non-null component.
	 */
	private void buildBasicTab() {
		rebuildBasicModel();

		buildPropertyTree(basicModel);

		tabbedPane.addTab(Messages.localize(Messages.MSG_TAB_BASIC), null, basicScroll);
	}

	/**
	 * Always makes a new tree for the given model. The first call creates the scroll pane; later
	 * calls, made after a hierarchy change, swap the new tree into the same pane so the Basic tab
	 * keeps its component.
	 */
	private void buildPropertyTree(ConfigTreeModel model) {
		basicTree = new PropertyCollection();
		basicTree.setPropertyModel(model);
		basicTree.initialize();
		basicTree.setStatusCallback((StatusCallback) this);
		basicTree.setPropertyListener((PropertyListener) this);

		if (basicScroll == null) {
			basicScroll = new JScrollPane(basicTree);
			basicScroll.setAutoscrolls(true);
			basicScroll.getViewport().setBackground(new Color(255, 255, 255));
			basicScroll.setBorder(new EmptyBorder(0, 0, 0, 0));
		} else {
			basicTree.updateUI();
			basicScroll.setViewportView(basicTree);
		}
	}

	/**
	 * Adds one model row per advanced entry in file order, grouped by the section name read from
	 * the JSON.
	 */
	private void buildAdvancedTab() {
		advancedTree = new PropertyCollection();

		advancedModel = new ConfigTreeModel();
		for (PropertyEntry property : advancedProperties) {
			advancedModel.addEntry(property.section, property.name, property.propertyName, property.type, property.getEffectiveValue(), property.getAllowedValues(), property.hasEnum, property.password);
		}

		advancedTree.setPropertyModel(advancedModel);
		advancedTree.initialize();
		advancedTree.setStatusCallback((StatusCallback) this);
		advancedTree.setPropertyListener((PropertyListener) this);

		JScrollPane scollPane = new JScrollPane(advancedTree);
		scollPane.setAutoscrolls(true);
		scollPane.setBorder(new EmptyBorder(0, 0, 0, 0));

		tabbedPane.addTab(Messages.localize(Messages.MSG_TAB_ADVANCED), null, scollPane);
	}

	/**
	 * Passing no parent name makes every hierarchy parent pick its children by its own effective
	 * value.
	 */
	private void rebuildBasicModel() {
		populateBasicModel(null, null);
	}

	/**
	 * Rebuilds the model and visible list from scratch. Level-1 entries are added in order, with "
	 * *" after the name when display is RequiredBasic, followed by their children. parentName and
	 * parentValue let a just-edited parent pick children by its new value before that value is
	 * read back from its entry.
	 */
	private void populateBasicModel(String parentName, String parentValue) {
		basicModel = new ConfigTreeModel();
		visibleBasicProperties = new ArrayList<PropertyEntry>();

		for (PropertyEntry property : basicProperties) {
			if (property.level == 1) {
				basicModel.addEntry(property.section, StringUtils3.isEqual(property.display, JsonKeys.VALUE_REQUIRED_BASIC) ? property.name + " *" : property.name, property.propertyName, property.type, property.getEffectiveValue(), property.getAllowedValues(), property.hasEnum, property.password);
				visibleBasicProperties.add(property);

				if (property.hasChildren) {
					addChildProperties(property, parentName, parentValue);
				}
			}
		}
	}

	/**
	 * Children are indented by two spaces per parent level, so children of a level-1 parent get "
	 * " and grandchildren four spaces.
	 */
	private void addChildProperties(PropertyEntry parent, String parentName, String parentValue) {
		int level = parent.level;

		List<PropertyEntry> children;

		// For the parent just edited, the supplied value picks the children; for any other parent
		// its effective value does.
		if (StringUtils3.isEqual(parent.name, parentName)) {
			children = findEntries(parent.id, parentValue, level + 1);
		} else {
			children = findEntries(parent.id, parent.getEffectiveValue().toString(), level + 1);
		}

		StringBuilder prefix = new StringBuilder();
		for (int i = 0; i < level; i++) {
			prefix.append("  ");
		}

		for (PropertyEntry property : children) {
			String name = prefix + property.name;
			Object value;

			PropertyEntry advancedEntry = findAdvancedProperty(property.propertyName);

			// Enum children keep their own value, while free-text children show an advanced value
			// the user set, so text typed on the Advanced tab appears here too.
			if (property.hasEnum) {
				value = property.getEffectiveValue();
			} else if (advancedEntry != null && advancedEntry.valueSet) {
				value = advancedEntry.getEffectiveValue();
			} else {
				value = property.getEffectiveValue();
			}

			visibleBasicProperties.add(property);

			basicModel.addEntry(property.section, StringUtils3.isEqual(property.display, JsonKeys.VALUE_REQUIRED_BASIC) ? name + " *" : name, property.propertyName, property.type, value, property.getAllowedValues(), property.hasEnum, property.password);

			if (property.hasChildren) {
				// Grandchildren are picked by the value just shown for this child, not by the
				// child's stored value.
				addChildProperties(property, property.name, value.toString());
			}
		}
	}

	/**
	 * runConnectionTest blocks until its modal dialog closes, so the canceled flag and exception
	 * fields are final when checked here. A successful test also copies the tested string, with
	 * persisted properties, to the clipboard.
	 */
	private void testConnection() {
		try {
			testException = null;
			testCanceled = false;
			String connectionString = buildConnectionString();

			runConnectionTest(connectionString);

			if (testCanceled) {
				JOptionPane.showMessageDialog(frame, toHtml(Messages.localize(Messages.MSG_TEST_CANCELED)));
				return;
			} else if (testException != null) {
				throw testException;
			}

			// If the connection is successful, copy the connection string to the clipboard
			copyToClipboard(lastConnectionString);
			JOptionPane.showMessageDialog(frame, toHtml(Messages.localize(Messages.MSG_CONNECTION_SUCCESSFUL)));
		} catch (Exception ex) {
			JOptionPane.showMessageDialog(frame, toHtml(Messages.localize(Messages.MSG_TEST_FAILED, new Object[] { StringUtils3.getErrorMessage(ex) })));
		}
	}

	/**
	 * Opens a fresh MetadataConnection, separate from the shared one, on a worker thread while a
	 * modal dialog with a progress bar and Cancel button is shown. The window's close box is
	 * disabled, so only Cancel or the worker can end the wait.
	 */
	private void runConnectionTest(final String connectionString) {
		try {
			final JDialog connectionDialog = new JDialog(frame, "Test Connection", true);
			connectionDialog.setLayout(new BorderLayout());
			connectionDialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);

			JLabel connectingLabel = new JLabel("Trying to connect to the database...");
			JProgressBar progressBar = new JProgressBar();
			progressBar.setIndeterminate(true);

			JPanel panel = new JPanel();
			panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
			panel.add(Box.createVerticalStrut(5));
			panel.add(connectingLabel);
			panel.add(Box.createVerticalStrut(8));
			panel.add(progressBar);

			final MetadataConnection meta = new MetadataConnection();

			JButton cancelButton = new JButton("Cancel");
			cancelButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent actionEvent) {
					// Cancel sets the flag, releases the test connection and closes the dialog;
					// the worker may still finish later and write the result fields.
					testCanceled = true;
					if (testThread != null) {
						meta.release();
					}

					connectionDialog.dispose();
				}
			});

			JPanel cancelPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
			cancelPanel.add(cancelButton);

			connectionDialog.add(panel, BorderLayout.CENTER);
			connectionDialog.add(cancelPanel, BorderLayout.SOUTH);

			testThread = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						meta.openConnection(connectionString);
						lastConnectionString = buildFullConnectionString();
						// A ';' is added only when parameters follow the prefix and the string
						// does not already end with one, so "jdbc:x:User=a" becomes
						// "jdbc:x:User=a;" before persisted properties are appended.
						lastConnectionString  += (lastConnectionString.length() > JdbcTypeNames.urlPrefix.length() && lastConnectionString.charAt(lastConnectionString.length() - 1) != ';' ? ";" : ""); 
						lastConnectionString = lastConnectionString + buildPersistedString(meta.getConnection());
					} catch (Exception ex) {
						testException = ex;
					} finally {
						if (meta != null) {
							meta.disconnect();
						}
					}

					// Dispose runs on the event thread. This method is itself called on that
					// thread, so the queued dispose cannot run before setVisible starts the modal
					// loop, even if the worker finishes first.
					SwingUtilities.invokeLater(new Runnable() {
						@Override
						public void run() {
							connectionDialog.dispose();
						}
					});
				}
			});

			// The worker starts before setVisible because setVisible blocks on a modal dialog
			// until dispose.
			testThread.start();

			connectionDialog.pack();
			connectionDialog.setLocationRelativeTo(frame);
			connectionDialog.setVisible(true);

		} catch (Exception e) {
			testException = e;
		}
	}

	/**
	 * Copies the last tested string when there is one, otherwise an unmasked string built from the
	 * set values.
	 */
	private void copyConnectionString() {
		copyToClipboard(StringUtils3.isNullOrEmpty(lastConnectionString) ? buildFullConnectionString() : lastConnectionString);
	}

	private void exitApplication() {
		System.exit(0);
	}

	/**
	 * Opens the HelpURL property in the browser when it is present and browsing is supported;
	 * otherwise shows the URL, or an empty string when there is none, for manual opening.
	 */
	private void openHelp() {
		String url = JdbcTypeNames.getProperty("HelpURL");

		try {
			if (!StringUtils3.isNullOrEmpty(url) && Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
				Desktop.getDesktop().browse(new URI(url));
			} else {
				JOptionPane.showMessageDialog(frame, toHtml(Messages.localize(Messages.MSG_HELP_FAILED, new Object[] { (StringUtils3.isNullOrEmpty(url) ? "" : url) })));
			}
		} catch (Exception e) {
			JOptionPane.showMessageDialog(frame, toHtml(Messages.localize(Messages.MSG_HELP_FAILED, new Object[] { url })));
		}
	}

	/**
	 * On failure the message shows the string itself so it can be copied by hand.
	 */
	private void copyToClipboard(String connectionString) {
		try {
			Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(connectionString), null);
		} catch (Exception ex) {
			JOptionPane.showMessageDialog(frame, toHtml(Messages.localize(Messages.MSG_COPY_FAILED, new Object[] { connectionString })));
		}
	}

	/**
	 * Definitions come from a classpath resource. On a read failure a message is shown and null
	 * contents go to the parser.
	 */
	private void loadPropertyDefinitions() {
		String contents = readDefinitionFile();

		parseDefinitions(contents);
	}

	/**
	 * Child positions in the reader's paths are 1-based, written as "[n]". Basic entries are read
	 * from a flat array and advanced entries from sections that each hold a name and a properties
	 * array.
	 */
	private void parseDefinitions(String contents) {
		// Read basic settings
		JsonReader reader = new JsonReader();
		reader.setStrict(true);
		reader.setInput(contents);
		reader.parse();

		String basicPath = "/json/basic/";
		if (reader.hasPath(basicPath)) {
			reader.setPath(basicPath);

			String path = reader.getPath();

			int basicSize = reader.getChildCount();

			// load the basic section
			for (int i = 0; i < basicSize; i++) {
				String propertyPath = path + "/[" + (i + 1) + "]";

				if (reader.hasPath(propertyPath)) {
					reader.setPath(propertyPath);

					// "Hierarchy" is only a placeholder section; readPropertyDefinition replaces
					// it with the localized Basic title for every basic entry.
					readPropertyDefinition(reader, "Hierarchy", true, null, null, 1);
				}
			}
		}

		// Read advanced settings
		String advancedPath = "/json/advanced/";
		if (reader.hasPath(advancedPath)) {
			reader.setPath(advancedPath);

			String path = reader.getPath();

			int advancedSize = reader.getChildCount();

			// load each section of the advanced settings
			for (int i = 0; i < advancedSize; i++) {
				String sectionPath = path + "/[" + (i + 1) + "]";

				if (reader.hasPath(sectionPath)) {
					reader.setPath(sectionPath);

					// Reset for each section. Properties are read with whatever name has been seen
					// so far, so name must come before properties in a section to label them.
					String name = "";

					// get the section header, and the properties itself, iterate over the name in the section first
					for (int j = 0; j < reader.getChildCount(); j++) {
						String key = unquote(reader.getChildName(j));

						if (StringUtils3.isEqual(JsonKeys.KEY_NAME, key)) {
							name = unquote(reader.getValue(j));
						} else if (StringUtils3.isEqual("properties", key)) {
							// This moves the reader into the properties list while the outer loop
							// keeps calling reader.getChildCount() and reader.getChildName(j). Those
							// calls now act on the new position rather than on the section object.
							reader.setPath(sectionPath + "/properties/");

							int propertiesSize = reader.getChildCount();

							// itare over the properties in the element
							for (int k = 0; k < propertiesSize; k++) {
								String propertyPath = sectionPath + "/properties/[" + (k + 1) + "]";

								if (reader.hasPath(propertyPath)) {
									reader.setPath(propertyPath);
									readPropertyDefinition(reader, name, false, null, null, 1);
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Reads the scalar keys of the object at the reader's current path into a new entry, ignoring
	 * unknown keys. For basic entries it then follows hierarchyRules recursively. The entry is
	 * appended to its list only after its children have been read.
	 */
	private void readPropertyDefinition(JsonReader reader, String sectionHeader, boolean isBasic, String parentId, String parentValue, int level) {
		PropertyEntry property = new PropertyEntry();
		property.section = sectionHeader;
		property.level = level;
		property.parentId = parentId;
		property.parentValue = parentValue;

		// iterate over the current list of properties
		for (int j = 0; j < reader.getChildCount(); j++) {
			String key = unquote(reader.getChildName(j));
			String value = StringUtils3.unescape(unquote(reader.getValue(j)), false);

			switch (key) {
				case JsonKeys.KEY_NAME:
					property.name = value;
					break;
				case JsonKeys.KEY_PROPERTY_NAME:
					property.propertyName = value;
					break;
				case JsonKeys.KEY_DISPLAY:
					property.display = value;
					break;
				case JsonKeys.KEY_TYPE:
					property.type = value;
					break;
				case JsonKeys.KEY_ALIAS:
					property.alias = value;
					break;
				case JsonKeys.KEY_DESCRIPTION:
					property.description = value;
					break;
				case JsonKeys.KEY_PLACEHOLDER:
					property.placeholder = value;
					break;
				case JsonKeys.KEY_DEFAULT:
					property.defaultValue = value;
					break;
				// readEnumValues restores the reader's path, so this loop keeps iterating the
				// property object; hasEnum is true only when at least one value was read.
				case JsonKeys.KEY_ENUM:
					String[] enumValues = readEnumValues(reader);
					property.enumValues = enumValues;
					property.hasEnum = enumValues.length >= 1;
					break;
				case JsonKeys.KEY_SENSITIVITY:
					property.password = StringUtils3.isEqual(JsonKeys.VALUE_PASSWORD, value);
					break;
				case JsonKeys.KEY_SESSION_PROPERTY:
					property.sessionProperty = parseBoolean(value);
					break;
				case JsonKeys.KEY_VISIBLE:
					property.visible = parseBoolean(value);
					break;
				case JsonKeys.KEY_CREDENTIAL:
					property.credential = parseBoolean(value);
					break;
				case JsonKeys.KEY_ETC:
					property.etc = value;
					break;
			}
		}

		if (isBasic) {
			property.section = Messages.localize(Messages.MSG_TAB_BASIC);

			// iterate over rules get children entries
			String path = reader.getPath();

			// hierarchyRules is an object whose keys are parent values, each holding an array of
			// child definitions. For example keys "A" and "B" each with one definition give two
			// level-2 entries with parentValue "A" and "B" and this entry's id as parentId.
			if (reader.hasPath(path + "/" + JsonKeys.KEY_HIERARCHY_RULES + "/")) {
				reader.setPath(path + "/" + JsonKeys.KEY_HIERARCHY_RULES + "/");

				String rulePath = reader.getPath();

				List<String> childPaths = new ArrayList<String>();

				int propertiesSize = reader.getChildCount();
				for (int i = 0; i < propertiesSize; i++) {
					String propertyName = unquote(reader.getChildName(i));
					childPaths.add(rulePath + "/" + propertyName + "/");
				}

				if (childPaths.size() > 0) {
					property.hasChildren = true;
					// Raised once, before any child is read, so every child of this entry gets the
					// same level.
					level += 1;
				}

				for (String childPath : childPaths) {
					if (reader.hasPath(childPath)) {
						reader.setPath(childPath);
						String value = reader.getElementName();

						String childrenPath = reader.getPath();

						List<String> allPaths = new ArrayList<String>();

						// The array is counted from the rule key's own path before recursion moves
						// the reader elsewhere.
						for (int i = 0; i < reader.getChildCount(); i++) {
							allPaths.add(childrenPath + "/[" + (i + 1) + "]/");
						}

						for (String subCategoryPath : allPaths) {
							if (reader.hasPath(subCategoryPath)) {
								reader.setPath(subCategoryPath);
								readPropertyDefinition(reader, sectionHeader, isBasic, property.id, value, level);
							}
						}
					}
				}
			}
		}

		if (isBasic) {
			basicProperties.add(property);
		} else {
			advancedProperties.add(property);
		}
	}

	/**
	 * Only the exact string "true" is true; "TRUE", "yes" or null give false.
	 */
	private boolean parseBoolean(String value) {
		if (StringUtils3.isEqual(value, "true")) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Steps into the property's enum array and returns its unquoted items in order, then restores
	 * the original path so the caller's loop over the property's children stays valid.
	 */
	private String[] readEnumValues(JsonReader reader) {
		String originalPath = reader.getPath();

		String path = reader.getPath();

		reader.setPath(path + "/enum/");

		String enumPath = reader.getPath();
		List<String> values = new ArrayList<String>();

		int enumSize = reader.getChildCount();
		for (int j = 0; j < enumSize; j++) {
			String enumVal = enumPath + "/[" + (j + 1) + "]/";

			if (reader.hasPath(enumVal)) {
				reader.setPath(enumVal);
				values.add(unquote(reader.getText()));
			}
		}

		reader.setPath(originalPath);

		return values.toArray(new String[] {});
	}

	private String readDefinitionFile() {
		String path = "/resources/jdbc.json";

		String contents = null;
		try {
			contents = StringUtils3.readResource(path, "UTF-8");
		} catch (Exception e) {
			JOptionPane.showMessageDialog(frame, toHtml(Messages.localize(Messages.MSG_HIERARCHY_FAILED, new Object[] { StringUtils3.getErrorMessage(e) })));
		}
		return contents;
	}

	/**
	 * Expects a non-null string; one starting with a quote loses its first and last characters, so
	 * "\"abc\"" becomes abc.
	 */
	private String unquote(String v) {
		if (v.startsWith("\"") && v.startsWith("\"")) {
			v = v.substring(1, v.length() - 1);
		}
		return v;
	}

	/**
	 * Searches only visible basic entries and returns the first match, so children of unchosen
	 * hierarchy values are not found.
	 */
	private PropertyEntry findBasicProperty(String propertyName) {
		for (PropertyEntry property : visibleBasicProperties) {
			if (StringUtils3.isEqual(propertyName, property.propertyName)) {
				return property;
			}
		}

		return null;
	}

	/**
	 * Returns the first advanced entry with that property name, or null.
	 */
	private PropertyEntry findAdvancedProperty(String propertyName) {
		for (PropertyEntry entry : advancedProperties) {
			if (StringUtils3.isEqual(propertyName, entry.propertyName)) {
				return entry;
			}
		}

		return null;
	}

	/**
	 * Used for real connections. Unlike the display strings, it includes every advanced entry
	 * through its effective value, set or not, and always adds intconfigGuiAvailable=false.
	 */
	private String buildConnectionString() {
		ConnectionStringBuilder builder = new ConnectionStringBuilder();

		for (PropertyEntry property : advancedProperties) {
			builder.append(property.getPropertyName(), property.getEffectiveValue().toString());
		}
		
		builder.append("intconfigGuiAvailable", "false");

		return builder.getText();
	}

	/**
	 * Includes only entries with isValueSet. Names listed in the URL pattern, matched exactly,
	 * fill its placeholders in pattern order, and the rest are appended as key=value pairs. For
	 * example pattern "${Server}:${Port}" with Server=h and Port=5 gives the prefix, then
	 * "//h:5;", then the other pairs.
	 */
	private String buildFullConnectionString() {
		StringBuilder sb = new StringBuilder();
		ConnectionStringBuilder addlBuilder = new ConnectionStringBuilder();
		sb.append(JdbcTypeNames.urlPrefix);

		Object[] urlParamsValues = urlParamNames == null ? null : new Object[urlParamNames.length]; 
		for (PropertyEntry propertyEntry : advancedProperties) {
			if (!propertyEntry.isValueSet()) {
				continue;
			}

			int paramIdx = StringUtils3.indexOf(urlParamNames, propertyEntry.getPropertyName());
			if (paramIdx > -1) {
				urlParamsValues[paramIdx] = propertyEntry.getEffectiveValue().toString();
			} else {
				addlBuilder.append(propertyEntry.getPropertyName(), propertyEntry.getEffectiveValue().toString());
			}
		}
		
		if (formatString != null) {
			sb.append(String.format(formatString, urlParamsValues));
		}
		
		sb.append(addlBuilder.getText());

		return sb.toString();
	}

	/**
	 * Same layout as buildFullConnectionString, but pattern names are matched ignoring case and
	 * password values are replaced by as many asterisks, so "secret" shows as "******".
	 */
	private String buildMaskedConnectionString() {
		StringBuilder sb = new StringBuilder();
		ConnectionStringBuilder addlBuilder = new ConnectionStringBuilder();
		sb.append(JdbcTypeNames.urlPrefix);
		
		Object[] urlParamsValues = urlParamNames == null ? null : new Object[urlParamNames.length];
		for (PropertyEntry propertyEntry : advancedProperties) {
			if (!propertyEntry.isValueSet()) {
				continue;
			}

			Object propertyValue = propertyEntry.getEffectiveValue();
			if (propertyEntry.password) {
				// if property entry is password, mask data
				int l = propertyValue.toString().length();
				StringBuilder maskedValue = new StringBuilder(l);
				while (l-- > 0) {
					maskedValue.append("*");
				}
				propertyValue = maskedValue.toString();
			}

			int paramIdx = StringUtils3.indexOfIgnoreCase(urlParamNames, propertyEntry.getPropertyName());
			if (paramIdx > -1) {
				urlParamsValues[paramIdx] = propertyValue.toString();
			} else {
				addlBuilder.append(propertyEntry.getPropertyName(), propertyValue.toString());
			}
		}
		
		if (formatString != null) {
			sb.append(String.format(formatString, urlParamsValues));
		}
		
		sb.append(addlBuilder.getText());
		return sb.toString();
	}

	/**
	 * Collects connection properties whose names start with "_persist_" and have non-empty values,
	 * each written as name=escaped value followed by ';'.
	 */
	private String buildPersistedString(ConnectionContext connection) {
		StringBuilder sb = new StringBuilder();

		for (String property : connection.listConnectionPropertyNames()) {
			if (property != null && property.startsWith("_persist_")) {
				String value = connection.getConnectionProperty(property);
				if (!StringUtils3.isNullOrEmpty(value)) {
					sb.append(property).append("=").append(ConnectionStringParser.escapeValue(value)).append(";");
				}
			}
		}

		return sb.toString();
	}

	/**
	 * The text is HTML-encoded, newlines become line breaks and the width is fixed at 300px so
	 * JOptionPane wraps long messages.
	 */
	private String toHtml(String msg) {
		return "<html><body><p style='width: 300px;'>" + StringUtils3.htmlEncode(msg).replace("\n", "<br />") + "</p></body></html>";
	}

	/**
	 * Runs once, and only when the driver option enables the pattern and a pattern is set. Text
	 * outside ${...} is copied, each ${Name} becomes %s with Name recorded in order, a '$' not
	 * followed by '{' is dropped, and "//" and ";" are added around the result. For example
	 * "${Server}:${Port}/db" gives "//%s:%s/db;" with names Server and Port.
	 */
	private void parseUrlPattern() {
		if (formatString != null) {
			return;
		}

		if (!DataAccessProvider.optionBuilder.getConfigAsBoolean(DbOptions.DisplayJdbcDbUrlPattern, false)) {
			return;
		}

		String jdbcDbUrlPattern = DataAccessProvider.optionBuilder.getConfigAsString(DbOptions.JdbcDbUrlPattern, null);
		if (jdbcDbUrlPattern == null) {
			return;
		}

		StringBuilder sb = new StringBuilder("//");
		List<String> urlParamNames = new ArrayList<String>();


		int ch0 = -1;
		int length = jdbcDbUrlPattern.length();
		for (int i = 0; i < length; i++) {
			char ch = jdbcDbUrlPattern.charAt(i);
			if (ch == '$') {
				if (i + 1 < length && jdbcDbUrlPattern.charAt(i + 1) == '{') {
					// start of property name
					i++;
					ch0 = i + 1;
				}
			} else if (ch == '}' && ch0 > -1) {
				// end of property name
				urlParamNames.add(jdbcDbUrlPattern.substring(ch0, i));
				ch0 = -1;

				sb.append("%s");
			} else if (ch0 == -1) {
				sb.append(ch);
			}
		}

		sb.append(";");
		formatString = sb.toString();

		this.urlParamNames = urlParamNames.toArray(new String[urlParamNames.size()]);
	}

	/**
	 * Takes the last segment of the working directory, turns its underscores into backslashes and
	 * joins it to the grandparent directory. For example /a/b/c_d gives /a combined with c\d; on
	 * failure the empty string is returned.
	 */
	public static String findProjectRoot() {
		String workingDirectory = "";

		try {
			Path currentRelativePath = Paths.get("");
			String rawWorkingDirectory = currentRelativePath.toAbsolutePath().getFileName().toString();
			rawWorkingDirectory = StringUtils3.replace(rawWorkingDirectory, "_", "\\");
			workingDirectory = StringUtils3.combinePath(currentRelativePath.toAbsolutePath().getParent().getParent().toString(), rawWorkingDirectory);
		} catch (Exception e) {
			System.out.println("Get WorkingDir error: " + e.getMessage());
		}

		return workingDirectory;
	}
	
	/**
	 * A read-only, word-wrapping text area styled as a label. The styling is in updateUI so it is
	 * applied again when the look and feel changes, as show does through updateComponentTreeUI.
	 */
	class LabelTextArea extends JTextArea {
		public LabelTextArea(String text) {
			super(text);
			setRows(3);
		}

		public void updateUI() {
			super.updateUI();
			setLineWrap(true);
			setWrapStyleWord(true);
			// Removing the highlighter means text cannot be shown as selected.
			setHighlighter(null);
	        setSelectedTextColor(Color.BLACK);
	        setSelectionColor(Color.WHITE);
			setEditable(false);
			// inherit from JLabel
			setBorder(UIManager.getBorder("Label.border"));
			setFont(UIManager.getFont("Label.font"));
			// inherit from JLabel
			setBackground(UIManager.getColor("Label.background"));
			setForeground(UIManager.getColor("Label.foreground"));
		}
	}
	
	/**
	 * A single-line read-only field styled as a label; as with LabelTextArea, the styling is
	 * applied again on every look-and-feel change.
	 */
	class LabelTextField extends JTextField {
		public LabelTextField(String text) {
			super(text);
		}

		public void updateUI() {
			super.updateUI();
			setEditable(false);
			// inherit from JLabel
			setBorder(UIManager.getBorder("Label.border"));
			setFont(UIManager.getFont("Label.font"));
			// inherit from JLabel
			setBackground(UIManager.getColor("Label.background"));
			setForeground(UIManager.getColor("Label.foreground"));
		}
	}

	/**
	 * Class used to hold the definitions of the properties lists
	 */
	class PropertyEntry {
		/**
		 * Random per entry; used only as the key that links hierarchy children to their parent in
		 * findEntries.
		 */
		private String id = UUID.randomUUID().toString();
		private String parentId;
		/**
		 * The hierarchy rule key this entry was declared under; null for level-1 and advanced
		 * entries.
		 */
		private String parentValue;
		/**
		 * 1 for top-level and advanced entries, one higher for each hierarchy step.
		 */
		private int level;
		private String section;
		private String name;
		private String propertyName;
		private String display;
		private String type;
		private String alias;
		private String description;
		private String placeholder;
		private String defaultValue;
		private boolean hasEnum;
		private String[] enumValues;
		private boolean password;
		private boolean sessionProperty;
		private boolean visible;
		private boolean credential;
		private String etc;
		private Object value;
		/**
		 * Sticky: once a value different from the default is set it stays true, even if the
		 * default is set again, so the property stays in the displayed and full strings.
		 */
		private boolean valueSet;
		private boolean hasChildren;

		public PropertyEntry() {
		}

		/**
		 * Set the value for this property.
		 *
		 * @param value the value for this property.
		 */
		public void setValue(Object value) {
			// The value must be a String or null because of the cast below. Setting a value equal
			// to the default does not mark the entry set.
			this.value = value;
			if (!StringUtils3.isEqual((String) this.value, defaultValue)) {
				valueSet = true;
			}
		}

		/**
		 * @return the name of the property.
		 */
		public String getPropertyName() {
			return propertyName;
		}

		public boolean isValueSet() {
			return valueSet;
		}

		/**
		 * The current value of the property. If set, the set value will be returned, otherwise it returns the default value.
		 *
		 * @return the value of the property, could be empty.
		 */
		public Object getEffectiveValue() {
			return valueSet ? value : defaultValue;
		}

		/**
		 * Return either the default value or the list of items if it has an enum list.
		 *
		 * @return returns a list of values if it has an enum defined, otherwise it returns the default value.
		 */
		public Object getAllowedValues() {
			return hasEnum ? enumValues : defaultValue;
		}
	}

	/**
	 * Key names used in the JSON definition file, plus the values some of those keys are compared
	 * against.
	 */
	static class JsonKeys {
		public static final String KEY_NAME = "name";
		public static final String KEY_PROPERTY_NAME = "propertyName";
		public static final String KEY_DISPLAY = "display";
		public static final String KEY_TYPE = "type";
		public static final String KEY_ALIAS = "alias";
		public static final String KEY_DESCRIPTION = "description";
		public static final String KEY_PLACEHOLDER = "placeholder";
		public static final String KEY_DEFAULT = "default";
		public static final String KEY_ENUM = "enum";
		public static final String KEY_SENSITIVITY = "sensitivity";
		public static final String KEY_SESSION_PROPERTY = "sessionProperty";
		public static final String KEY_VISIBLE = "visible";
		public static final String KEY_CREDENTIAL = "cdataUserCredential";
		public static final String KEY_ETC = "etc";
		public static final String KEY_HIERARCHY_RULES = "hierarchyRules";

		public static final String VALUE_PASSWORD = "PASSWORD";
		public static final String VALUE_SENSITIVE = "SENSITIVE";
		/**
		 * A display value that adds " *" after the property's name on the Basic tab.
		 */
		public static final String VALUE_REQUIRED_BASIC = "RequiredBasic";
	}

	/**
	 * The English texts are also the lookup keys; translate swaps in the Japanese table only when
	 * the language equals MessageFormatter.japaneseLanguage, and any key without a translation
	 * falls back to the English text.
	 */
	static class Messages implements Translator {
		public static final String MSG_CONNECT_DIALOG_FAILED = "Failed to open connection dialog.\r\nError: {0}";
		public static final String MSG_TEST_FAILED = "Test connection failed.\r\nError: {0}";
		public static final String MSG_CONNECTION_SUCCESSFUL = "Connection successful.";
		public static final String MSG_TEST_CANCELED = "The connection test was canceled.";
		public static final String MSG_HELP_FAILED = "Failed to open help file, please open it manually.\r\n{0}";
		public static final String MSG_COPY_FAILED = "Failed to copy the connection string to clipboard.\r\n{0}";
		public static final String MSG_HEADLESS = "Unable to display the UI in a headless machine.";
		public static final String MSG_HIERARCHY_FAILED = "Failed to open hierarchy json file. \r\nError: {0}";
		public static final String MSG_SELECT_ONLY = "This UI only supports SELECT statements. For other SQL operations, please use a different tool. Refer to the documentation for more information about the statements the driver supports.";
		public static final String MSG_JDBC_URL_DIALOG_DESC = "This dialog is used to build and test a JDBC URL";
		public static final String MSG_TEST_CONNECTION_HINT = "<html><font color='#0000A0'>'Test Connection' will test and validate the entered connection properties.<br />Click 'Copy to Clipboard' to copy the connection string for use within the application where the JDBC driver is being used.</font></html>";
		public static final String MSG_CONNECTION_PROPERTIES = "Connection Properties";
		public static final String MSG_CONNECTION_STRING = "Connection String";
		public static final String MSG_TAB_CONNECTION = "Connection";
		public static final String MSG_TAB_ABOUT = "About";
		public static final String MSG_BTN_TEST = "Test Connection";
		public static final String MSG_BTN_COPY = "Copy to Clipboard";
		public static final String MSG_BTN_CLOSE = "Close";
		public static final String MSG_BTN_HELP = "Help";
		public static final String MSG_TAB_BASIC = "Basic";
		public static final String MSG_TAB_ADVANCED = "Advanced";
		public static final String MSG_TAB_DATA_MODEL = "Data Model";

		public static final String MSG_PRODUCT_INFO = "Product Information";
		public static final String MSG_ADDITIONAL_INFO = "Additional Information";
		public static final String MSG_TECH_RESOURCES = "Technical Resources";
		public static final String MSG_PRODUCT_DOCS = "Product Documentation";
		public static final String MSG_CONTACT_SUPPORT = "Contact Support";
		public static final String MSG_SUPPORT_URL = "https://support.example/submit.aspx";

		/**
		 * Shared instance passed to MessageFormatter by localize and localizeWithSource.
		 */
		public static Messages INSTANCE = new Messages();

		private Hashtable<String, String> translations = null;

		protected Messages() {
			translations = new Hashtable<String, String>();

			translations.put(MSG_CONNECT_DIALOG_FAILED, "接続ダイアログを開けませんでした。\r\nError: {0}");
			translations.put(MSG_TEST_FAILED, "接続テストに失敗しました。\r\nError: {0}");
			translations.put(MSG_CONNECTION_SUCCESSFUL, "接続テストに成功しました。");
			translations.put(MSG_TEST_CANCELED, "接続テストはキャンセルされました。");
			translations.put(MSG_HELP_FAILED, "ヘルプファイルを開けませんでした。手動で開いてください。\r\n{0}");
			translations.put(MSG_COPY_FAILED, "接続文字列をクリップボードにコピーできませんでした。\r\n{0}");
			translations.put(MSG_HEADLESS, "ヘッドレスマシンではUI を表示できません。");
			translations.put(MSG_HIERARCHY_FAILED, "階層 json ファイルを開けませんでした。\r\nError: {0}");
			translations.put(MSG_SELECT_ONLY, "このUIはSELECT文のみをサポートしています。他のSQL操作については、別のツールを使用してください。ドライバーがサポートするステートメントに関する詳細は、ドキュメントを参照してください。");
			translations.put(MSG_JDBC_URL_DIALOG_DESC, "このダイアログはJDBC URL の構築およびテストに使用します");
			translations.put(MSG_TEST_CONNECTION_HINT, "<html><font color='#0000A0'>［接続テスト］は、入力された接続プロパティをテストおよび検証します。<br />JDBC ドライバーが使われているアプリケーションの接続文字列として使用する場合には、［コピー］をクリックしてご使用ください。</font></html>");
			translations.put(MSG_CONNECTION_PROPERTIES, "接続プロパティ");
			translations.put(MSG_CONNECTION_STRING, "接続文字列");
			translations.put(MSG_TAB_CONNECTION, "接続");
			translations.put(MSG_TAB_ABOUT, "情報");
			translations.put(MSG_BTN_TEST, "接続テスト");
			translations.put(MSG_BTN_COPY, "コピー");
			translations.put(MSG_BTN_CLOSE, "閉じる");
			translations.put(MSG_BTN_HELP, "ヘルプ");
			translations.put(MSG_TAB_BASIC, "標準");
			translations.put(MSG_TAB_ADVANCED, "詳細");
			translations.put(MSG_PRODUCT_INFO, "製品情報");
			translations.put(MSG_TECH_RESOURCES, "テクニカルリソース");
			translations.put(MSG_ADDITIONAL_INFO, "追加情報");
			translations.put(MSG_PRODUCT_DOCS, "製品ヘルプ");
			translations.put(MSG_CONTACT_SUPPORT, "サポート問合せ");
			translations.put(MSG_TAB_DATA_MODEL, "データモデル");
			translations.put(MSG_SUPPORT_URL, "https://support.example/jp/submit.aspx");
		}

		@Override
		public String translate(String language, String name) {
			String result = name;

			if (language.equalsIgnoreCase(MessageFormatter.japaneseLanguage)) {
				String value = translations.get(name);

				if (value != null) {
					result = value;
				}
			}

			return result;
		}

		/**
		 * MessageFormatter translates the key and fills {0}-style placeholders from args.
		 */
		public static String localize(String name, Object... args) {
			return MessageFormatter.localize(INSTANCE, name, args);
		}

		/**
		 * Builds a ConnectorException through MessageFormatter with the same translation table and
		 * a source name.
		 */
		public static ConnectorException localizeWithSource(String name, String source, Object... args) {
			return MessageFormatter.createError(INSTANCE, name, source, args);
		}
	}
}
