package JalraTor;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>Simple parser used to parse the result of a query into before
 * and after values representing the original database state and 
 * the changed state.
 * </p>
 * <p>
 * A single state flag is used to represent the current state.
 * The parse fails if the before and after blocks are not contained in
 * sync blocks, if a table name does not match the one already recorded
 * for the row, or if an unexpected element is encountered.
 * </p>
 */

public class SyncXmlHandler implements XmlEventListener {

	/**
	 * State moves IDLE to SYNC on <sync>, to BEFORE or AFTER on those tags, to ROW on the table
	 * element inside them, and back to IDLE when </sync> closes.
	 */
	private static final int STATE_IDLE = 0;
	private static final int STATE_BEFORE = 1;
	private static final int STATE_AFTER = 2;
	private static final int STATE_ROW = 3;
	private static final int STATE_SYNC = 4;

	private static final String UPSERT_ATTR = "isupsert";

	private int state;

	private XmlReader reader;

	private Exception error;

	private String sql;
	private String elementName;
	private StringBuilder text;
	private String rowType = "";
	private List<ResultRows> syncs;
	private List<FieldValue> currentRows;
	private ResultRows currentSync;

	/**
	 * Creates a handler in the idle state for the given XML.
	 */
	public SyncXmlHandler(String sql) {
		this.elementName = "";
		this.syncs = new ArrayList<ResultRows>();
		this.currentSync = null;
		this.reader = new XmlReader(this, new Object());
		reader.reset();
		reader.config("CacheContent=false");
		state = STATE_IDLE;
		this.sql = sql;
		this.text = new StringBuilder();
	}

	/**
	 * Parses on every call; each call appends to the same result list. The first error recorded
	 * during parsing is thrown here, after parsing ends.
	 */
	public ResultRows[] getResults() throws Exception {
		//parse the xml so we can build the sync set
		reader.loadString(sql);
		if (error != null) //we have an underlying exception to handle
			throw error;
		return syncs.toArray(new ResultRows[] {});
	}

	/**
	 * Element handlers
	 */
	public void onText(String value) {
		// Text is only collected inside a field element; text elsewhere is dropped.
		if (state == STATE_ROW) {
			if (text == null)
				text = new StringBuilder();

			text.append(StringUtils3.normalize(value));
		}
	}

	public void onIgnorableWhitespace(String ws) {

	}

	/**
	 * Once an error is recorded, later events are ignored so the first error is the one reported.
	 */
	public void onEndElement(String ns, String local, String qName, boolean isEmpty) {
		if (error != null)
			return;

		local = localName(local);
		//handle the row first to take advantage of short circuit evaluation
		if (state == STATE_ROW && local.equalsIgnoreCase(elementName)) {
			// A field element ends here; its collected text becomes one value of the current row,
			// tagged with its type attribute.
			if (currentRows != null)
				currentRows.add(new FieldValue(elementName, text == null ? "" : text.toString(), rowType));

		}
		else if (local.equalsIgnoreCase("after")) {
			// Clearing the row after </after> makes the next <after> without a <before> start a
			// new row.
			if (currentSync != null)
				currentSync.currentRow = null;
			state = STATE_AFTER;
		}
		else if (local.equalsIgnoreCase("before"))
			state = STATE_BEFORE;
		else if (local.equalsIgnoreCase("sync")) {
			currentSync = null;
			currentRows = null;
			state = STATE_IDLE;
		}
		// Reset after every end tag so text from one field never carries into the next; onText
		// recreates the buffer.
		text = null;
	}

	public void onProcessingInstruction(String target) {

	}

	public void onError(int code, String message) {

	}

	public void onAttributes(String qName, String[] attributes) {

	}

	public void onComment(String text) {

	}

	public void onDocType(String name, String publicId) {

	}

	public void onCdata(String val) {

	}

	public void onEntity(String val) {

	}

	public void onNotation(String systemId, String publicId) {

	}

	public void onStartElement(String ns, String rawLocal, String qName, boolean isEmpty) {
		if (error != null)
			return;

		String local = localName(rawLocal);
		// <after> reuses the row opened by <before>; if none is open a new row is made. It assumes
		// an enclosing <sync>.
		if (local.equalsIgnoreCase("after")) { //<after> we use the same row as before
			if (currentSync.currentRow == null)
				currentSync.currentRow = currentSync.addRow();
			state = STATE_AFTER;
			// Once a row is marked upsert it stays so; only an isupsert attribute parsing as true
			// sets it.
			if (!currentSync.currentRow.upsert) {

				for (int i = 0; i < reader.getAttributeCount(); i++) {
					try {
						String attr = unwrap(reader.getAttributeName(i));
						if (StringUtils3.equalsIgnoreCase(attr, UPSERT_ATTR)) {
							String dataval = StringUtils3.normalize(reader.getAttributeValue(i));
							if (StringUtils3.parseBoolean(dataval, false)) {
								currentSync.currentRow.upsert = true;
								//upsert support
								break;
							}
						}
					}
					catch (Exception e) {
						// Doesn't do anything.
					}
				}

			}
		}

		else if (local.equalsIgnoreCase("before")) { //<before> we create a new row
			// Every <before> opens a new row, so before and after blocks must alternate in pairs.
			currentSync.currentRow = currentSync.addRow();
			state = STATE_BEFORE;
		}

		else if (local.equalsIgnoreCase("sync")) { //<sync> new array entry
			currentSync = new ResultRows();
			syncs.add(currentSync);
			state = STATE_SYNC;
		}

		else if (state == STATE_AFTER || state == STATE_BEFORE) {
			if (currentSync.currentRow == null) {
				error = new Exception("The <before> and <after> blocks must be contained in <sync> blocks. More than one set of <before> and <after> blocks must appear in pairs. Error Position: (" + reader.line + "," + reader.getColumn() + ").");
				return;
			}
			boolean fullyQualified = false;

			int colCount = 0;
			SqlChangeBuilder builder = currentSync.currentRow;
			String fullName = builder.tableName;

			// A table element carrying exactly catalog, schema and name attributes, in that order,
			// is treated as fully qualified; any other attributes become field values.
			if ("table".equals(local)) {
				colCount += reader.getAttributeCount();
				if (colCount == 3) {
					String col = unwrap(reader.getAttributeName(0));
					if ("catalog".equals(col)) {
						col = unwrap(reader.getAttributeName(1));
						if ("schema".equals(col)) {
							col = unwrap(reader.getAttributeName(2));
							if ("name".equals(col))
								fullyQualified = true;
						}
					}
				}
			}
			//table given through catalog, schema and name attributes
			if (fullyQualified) { 
				builder.catalog = StringUtils3.normalize(reader.getAttributeValue(0));
				builder.schema = StringUtils3.normalize(reader.getAttributeValue(1));
				builder.tableName = StringUtils3.normalize(reader.getAttributeValue(2));
				builder.qualified = true;

			}
			else if (fullName.length() == 0) {
				builder.tableName = local;

			}
			else if (!fullName.equalsIgnoreCase(local))
				error = new Exception("The table name does not match. Expected: [" + fullName + "]. Error Position: (" + reader.line + "," + reader.getColumn() + ").");

			// Fields go to the after or before list depending on which block is open.
			currentRows = (state == STATE_AFTER) ? builder.afterValues : builder.beforeValues;
			if (!fullyQualified) {
				for (int i = 0; i < reader.getAttributeCount(); i++) {
					currentRows.add(new FieldValue(unwrap(reader.getAttributeName(i)), StringUtils3.normalize(reader.getAttributeValue(i)), ""));
				}
			}
			state = STATE_ROW;
		}
		else if (state == STATE_ROW) {
			elementName = local;
			rowType = reader.getAttribute("type");
		}
		else if (state != STATE_IDLE)
			error = new Exception("Unexpected element encountered: [" + rawLocal + "]");
	}

	/**
	 * Strips a namespace prefix: "ns:row" becomes "row".
	 */
	private static String localName(String local) {
		int pos = local.indexOf(':');
		if (pos > -1)
			local = local.substring(pos + 1);
		return local;
	}

	private static String identity(String value) {
		return value;
	}

	private static String unwrap(String value) {
		return value;
	}
}
