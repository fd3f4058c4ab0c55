/*
 * Implements the set keyword, which assigns a value to an item's attribute, declares a namespace
 * on an item, or copies another item's contents into one. Both constructors validate their
 * configuration through initFields, which requires attr or item and forbids copyfrom together with
 * attr. execute wraps applySet with enter/exit and error reporting on the RequestContext.
 * evaluateValue supplies the attribute value, either from the value template or from the captured
 * output of the element's children. compile emits equivalent Java code when given a CodeBuilder.
 */
package JalraTor;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.Enumeration;

public class SetTag implements CompilableNode {
	/**
	 * The keyword's accepted spellings, used to derive tagName from the element in the XmlNode
	 * constructor.
	 */
	static final OperatorDef NAMES =
		new OperatorDef(
			"set",
			"rsb:set",
			"api:set",
			"arc:set");

	protected XmlNode element;

	/**
	 * Raw value template, parsed into a new FormatterParser on each evaluateValue call. When it is
	 * null and an element exists, the children's output becomes the value instead.
	 */
	protected String value;

	private FormatterParser item;

	private FormatterParser attr;

	private FormatterParser copyFrom;

	private FormatterParser ns;

	private String tagName = null;

	/**
	 * Reads the element's attributes; any name other than item, attr, value, ns or copyfrom raises
	 * a ConfigurationException.
	 */
	public SetTag(XmlNode element) throws ConfigurationException {
		this.element = element;
		tagName = NAMES.buildKey(element);

		String item = null;
		String attr = null;
		String value = null;
		String ns = null;
		String copyFrom = null;

		int counter = 0;
		Enumeration e = this.element.attributes.elements();
		while (e.hasMoreElements()) {
			XmlAttribute i = (XmlAttribute) e.nextElement();
			String ai = i.getName();
			String text = i.getValue();

			if (ai.equals("item"))
				item = text;
			else if (ai.equals("attr"))
				attr = text;
			else if (ai.equals("value"))
				value = text;
			else if (ai.equals("ns"))
				ns = text;
			else if (ai.equals("copyfrom"))
				copyFrom = text;
			else {
				// Attribute names are matched case-sensitively, so "Item" is rejected as unknown.
				throw new ConfigurationException(
					this.getName(),
					"Unknown attribute \""
						+ ai
						+ "\".",
					this.element);
			}
			counter++;
		}
		initFields(item, attr, value, ns, copyFrom);
	}

	/**
	 * element stays null here, so evaluateValue can only use the value template, and with no value
	 * it yields an empty string.
	 */
	public SetTag(
		String tagName,
		String item,
		String attr,
		String value,
		String ns,
		String copyFrom)
		throws ConfigurationException {
		this.tagName = tagName;
		initFields(item, attr, value, ns, copyFrom);
	}

	private void initFields(
		String item,
		String attr,
		String value,
		String ns,
		String copyFrom)
		throws ConfigurationException {
		if (item != null)
			this.item = new FormatterParser(item, element);

		if (attr != null)
			this.attr = new FormatterParser(attr, element);

		if (value != null)
			this.value = value;

		if (ns != null)
			this.ns = new FormatterParser(ns, element);

		if (copyFrom != null)
			this.copyFrom = new FormatterParser(copyFrom, element);

		// Checked after the parsers are built, so the rule holds for both constructors.
		if (this.attr == null && this.item == null)
			throw new ConfigurationException(
				this.getName(),
				"The 'attr' or the 'item' parameter  must be specified.",
				this.element);

		if ((this.copyFrom != null) && (this.attr != null))
			throw new ConfigurationException(
				this.getName(),
				"You cannot copy an item into an attribute.",
				this.element);
	}

	@Override
	public void execute(RequestContext settings) throws ConnectorException {
		// The finally block pairs exit with enter whether applySet succeeds or throws; a
		// ConnectorException is reported to onError and then rethrown unchanged.
		settings.setLine(this.element.line);
		settings.enter(this);
		try {
			applySet(this, settings);
		}
		catch (ConnectorException e) {
			settings.onError(this, e);
			throw e;
		}
		finally {
			settings.exit(this);
		}
	}

	public static void applySet(SetTag set, RequestContext settings)
		throws ConnectorException {
		// Target item for the attribute, namespace and copy steps: the named item, created if
		// missing, or else the current item.
		RowKey tag = null;
		if (set.item != null)
			tag = settings.getOrCreateItem(set.item.evaluate(settings));
		else
			tag = settings.getCurrentItem();

		String attr = null;
		if (set.attr != null)
			attr = set.attr.evaluate(settings);

		if (attr != null) {
			String aValue = set.evaluateValue(settings);
			// A dotted attr such as "row.color" names its own item: "row" is created if needed and
			// receives attribute "color". Together with an item parameter this is rejected, but
			// only after evaluateValue has already run the children.
			int dotIndex = attr.indexOf('.');
			if (set.item != null && dotIndex != -1) {
				throw new ConfigurationException(
					set.getName(),
					"You can either specify an item name using the item parameter or as part of the attr not both. Item parameter specified is "
						+ set.item.evaluate(settings)
						+ " and attr parameter specified is "
						+ attr
						+ ".",
					set.element);
			}
			if (dotIndex != -1)
				settings
					.getOrCreateItem(attr.substring(0, dotIndex))
					.setAttribute(attr.substring(dotIndex + 1), aValue);
			else
				tag.setAttribute(attr, aValue);
		}

		if (set.ns != null) {
			XmlNamespaceDeclaration nsd =
				new XmlNamespaceDeclaration(set.ns.evaluate(settings));
			if (nsd == null)
				throw new ConfigurationException(
					set.getName(),
					"Invalid namespace: " + set.ns.evaluate(settings),
					set.element);
			tag.declareNamespace(nsd.prefix, nsd.uri);
		}

		// Runs after the attribute and namespace steps. The source item must already exist,
		// because findItem's result is checked for null.
		if (set.copyFrom != null) {
			RowKey t = settings.findItem(set.copyFrom.evaluate(settings));
			if (t == null)
				throw new ConfigurationException(
					set.getName(),
					"The item "
						+ set.copyFrom.evaluate(settings)
						+ " does not exist.",
					set.element);
			tag.copyFrom(t, true);
		}
	}

	protected String evaluateValue(RequestContext settings)
		throws ConnectorException {
		String xml = "";
		// Captures the output by swapping settings.output for an in-memory stream. The finally
		// block restores the previous stream even if a child throws.
		if (this.value == null && element != null) {
			// Capture the output of the child nodes as the value
			OutputStream oldOut = null;
			try {
				ByteArrayOutputStream newOut = new ByteArrayOutputStream();
				oldOut = settings.output;
				settings.output = newOut;
				Enumeration e = element.getChildren().elements();
				while (e.hasMoreElements()) {
					XmlNode child = (XmlNode) e.nextElement();
					// Children with no CompilableNode attached are skipped.
					CompilableNode node = (CompilableNode) child.element;
					if (node != null)
						node.execute(settings);
				}
				xml = StringUtils3.bytesToString(newOut.toByteArray());
			}
			finally {
				settings.output = oldOut;
			}
		}
		else if (value != null) {
			FormatterParser vt = new FormatterParser(value, element);
			xml = vt.evaluate(settings);
		}
		return xml;
	}

	@Override
	public String getName() {
		return tagName;
	}

	/**
	 * A CodeBuilder gets executable code; any other builder refuses the keyword as unsupported.
	 */
	@Override
	public void compile(SourceBuilder builder) throws ConnectorException {
		if (builder instanceof CodeBuilder) {
			CodeBuilder cb = (CodeBuilder) builder;
			emitSetCode(cb, "RSBSetKeyWord");
		}
		else {
			String name = this.getName();
			builder.unsupported(name);
		}
	}

	/**
	 * Emits code that mirrors evaluateValue. With no value template, the generated code swaps the
	 * context's template stream for a memory stream around the children's code and restores it in
	 * a finally block; this branch names RSBSetcKeyWord. Otherwise it emits a single Exec call on
	 * a new counterName instance that carries the value template.
	 */
	protected void emitSetCode(CodeBuilder cb, String counterName)
		throws ConnectorException {
		if (this.element != null) {
			cb.appendValue(element).newLine();
		}
		if (this.value == null && element != null) {
			String os = cb.newVariable("oldstream");
			cb.append("OutputStream " + os + " = null").endStatement();
			cb.append("try {").newLine().indent();
			cb.append("ByteArrayOutputStream memStream = new ByteArrayOutputStream()").endStatement();
			cb.append(os + " = ");
			cb.appendContext().append(".getTemplateStream()").endStatement();
			cb.appendContext().append(".setTemplateStream(memStream)").endStatement();
			Enumeration e = element.getChildren().elements();
			while (e.hasMoreElements()) {
				XmlNode child = (XmlNode) e.nextElement();
				CompilableNode node = (CompilableNode) child.element;
				if (node != null)
					node.compile(cb);
			}
			CodeVariable stringVal = new CodeVariable();
			stringVal.name = "streamVal";
			cb.append("String streamVal = StringUtils3.getString(memStream.toByteArray())").endStatement();

			cb.append("RSBSetcKeyWord").append(".Exec(");
			cb.appendNew(
				"RSBSetcKeyWord",
				getName(),
				item,
				attr,
				stringVal,
				ns,
				copyFrom).append(", ");
			cb.appendContext().append(")").endStatement().outdent();
			cb.append("} finally {").newLine().indent();
			cb.appendContext().append(".setTemplateStream(" + os + ")").endStatement().outdent();
			cb.append("}").newLine();
		}
		else if (value != null) {
			cb.append(counterName).append(".Exec(");
			cb.appendNew(
				counterName,
				getName(),
				item,
				attr,
				value,
				ns,
				copyFrom).append(", ");
			cb.appendContext().append(")").endStatement();
		}
	}
}
