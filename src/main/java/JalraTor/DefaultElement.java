/*
 * Script element that runs its child elements in document order and, when compiled, emits a
 * comment followed by each child's code. Its constructor rejects placement under any parent whose
 * name the select keyword pattern does not match. The execution context is entered before the
 * children run and always exited afterwards, even when a child fails.
 */
package JalraTor;

import java.util.Enumeration;

public class DefaultElement implements CompilableNode {
	static final OperatorDef DEFAULT_SPEC = new OperatorDef("default",
			"rsb:default", "api:default", "arc:default");
	private String name = null;

	private XmlNode element;

	public DefaultElement(XmlNode element) throws ConfigurationException {
		this.element = element;
		
		// The name is built from the element by the shared operator spec and is used in every
		// error message and generated comment.
		this.name = DEFAULT_SPEC.buildKey(this.element);
		ParserFactory.createParser(this.element.getParent());

		// only certain keywords may contain this element
		if (!SelectKeyword.selectKeyword.matches(this.element.getParent().getName())) {
			throw new ConfigurationException(getName(), getName()
					+ " cannot be a child of "+this.element.getParent().getName()+".", this.element);
		}
	}

	@Override
	public void execute(RequestContext context) throws ConnectorException {
		context.setLocation(element.location);
		context.enter(this);
		try {
			Enumeration children = element.getChildren().elements();
			while (children.hasMoreElements()) {
				XmlNode node = (XmlNode) children.nextElement();
				CompilableNode child = (CompilableNode)node.element;
				// Child nodes with no compiled element are skipped rather than treated as an
				// error.
				if (child != null) {
					child.execute(context);
				}
			}
		} catch (ConnectorException ex) {
			// The context is told of the failure first, and then the same exception is rethrown so
			// callers still see it.
			context.onError(this, ex);
			throw ex;
		} finally {
			context.exit(this);
		}
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void compile(SourceBuilder visitor) throws ConnectorException {
		// Only a CodeBuilder can render this element; any other builder reports it as unsupported.
		if (visitor instanceof CodeBuilder)
			writeChildren((CodeBuilder) visitor);
		else
			visitor.unsupported(getName());
	}

	void writeChildren(CodeBuilder builder) throws ConnectorException {
		builder.comment(getName()).newLine();
		Enumeration children = element.getChildren().elements();
		while (children.hasMoreElements()) {
			XmlNode node = (XmlNode) children.nextElement();
			CompilableNode child = (CompilableNode)node.element;
			if (child != null) {
				child.compile(builder);
			}
		}
	}
}
