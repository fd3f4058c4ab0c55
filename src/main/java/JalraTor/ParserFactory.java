/*
 * Turns a parsed XML element into its compiled node object by matching the element's local name
 * against a fixed sequence of keyword specifications and constructing the first type that matches.
 * The new object is stored back on the XmlNode's element field, which marks the node as handled
 * and lets later children find it. A child is attached to its parent only when the parent was
 * processed first and produced a NamedNode. An unknown prefix or name raises a
 * ConfigurationException that carries the node, and nothing is stored for it.
 */
package JalraTor;

import java.util.Enumeration;

public class ParserFactory
{

	public static CompilableNode createParser(final XmlNode node) throws ConfigurationException
	{
		CompilableNode parser = null;
		String name;

		name = node.getName();
		// A node that already carries an element has been processed. Returning null instead of the
		// existing object stops it from being built again and added to its parent twice, so
		// callers must treat null as already handled.
		if (node.element != null)
			return null;

		// The prefix test uses the qualified name, while the matching below uses only the local
		// name, so an element with an unknown prefix is rejected even when its local name is a
		// known keyword.
		if (!OperatorDef.hasPrefix(node.getQualifiedName()))
			throw new ConfigurationException("rsb:parse",
					  "Could not recognize the keyword '" + node.getQualifiedName() + "'. Please verify the keyword name.",
					  node);

		// The tests run in order and the first match wins, so moving a branch can change which
		// type a name produces when two specifications accept the same name.
		if (InfoElement.DEFAULT_SPEC.matches(name))
			parser = new InfoElement(node);
		else if (SetTag.NAMES.matches(name))
			parser = new SetTag(node);
		else if (SetcSettings.DEFAULT_NAMES.matches(name))
			parser = new SetcSettings(node);
		else if (UnsetElement.KEYWORDS.matches(name))
			parser = new UnsetElement(node);
		else if (OperationCallElement.KEYWORDS.matches(name))
			parser = new OperationCallElement(node);
		else if (CheckElement.KEYWORDS.matches(name))
			parser = new CheckElement(node);
		else if (ExistsElement.KEYWORDS.matches(name))
			parser = new ExistsElement(node);
		else if (FirstElementNode.FIRST_TAG.matches(name))
			parser = new FirstElementNode(node);
		else if (LastTag.NAME_SPEC.matches(name))
			parser = new LastTag(node);

		else if (ValidateElement.KEYWORDS.matches(name))
			parser = new ValidateElement(node);
		else if (RestrictKeyword.KEYWORD.matches(name))
			parser = new RestrictKeyword(node);

		else if (EnumElement.KEYWORDS.matches(name))
			parser = new EnumElement(node);
		else if (EachElement.KEYWORDS.matches(name))
		parser = new EachElement(node);

		
		else if (KeyMapper.KEYWORD_NAMES.matches(name))
			parser = new KeyMapper(node);
		else if (CaptureElement.KEYWORDS.matches(name))
			parser = new CaptureElement(node);
		else if (ScriptElement.KEYWORDS.matches(name))
			parser = new ScriptElement(node);
		else if (SelectKeyword.selectKeyword.matches(name))
			parser = new SelectKeyword(node);
		else if (CaseMatcher.CASE_NAMES.matches(name))
			parser = new CaseMatcher(node);
		else if (RenderElement.KEYWORDS.matches(name))
			parser = new RenderElement(node);
		else if (ElseTag.ELSE_NAMES.matches(name))
			parser = new ElseTag(node);
		else if (AttributeEqualsCheck.EQUALS_NAMES.matches(name))
			parser = new AttributeEqualsCheck(node);
		else if (NotNullElement.KEYWORDS.matches(name))
			parser = new NotNullElement(node);
		else if (NullElement.KEYWORDS.matches(name))
			parser = new NullElement(node);
		else if (NotEqualsOperator.NOT_EQUALS.matches(name))
			parser = new NotEqualsOperator(node);
		else if (AbstractOperator.IF_TOKEN.matches(name))
			parser = new AbstractOperator(node);
		else if (ThrowElement.KEYWORDS.matches(name))
			parser = new ThrowElement(node);
		else if (FinallyElement.ELEMENT_TYPE.matches(name))
			parser = new FinallyElement(node);
		else if (TryStatement.NAMES.matches(name))
			parser = new TryStatement(node);
		else if (CatchElement.KEYWORDS.matches(name))
			parser = new CatchElement(node);

		else if (CommentElement.KEYWORDS.matches(name))
			parser = new CommentElement(node);
		else if (BreakElement.KEYWORDS.matches(name))
			parser = new BreakElement(node);
		else if (CallElement.KEYWORDS.matches(name))
		{
			boolean stopHere;
			Enumeration attrNames;

			// An attribute starting with "op" turns the element into an operation call.
			stopHere = false;
			// Only attribute names are checked, lowercased, so names such as Op or OPTYPE count;
			// the loop stops at the first hit.
			attrNames = node.attributes.elements();
			while (attrNames.hasMoreElements())
			{
				if (((XmlAttribute) attrNames.nextElement()).getName().toLowerCase().startsWith("op"))
				{
					stopHere = true;
					break;
				}
			}
			if (stopHere)
			{
				OperationCallElement operationElement = new OperationCallElement(node);
				// This is the only place in the factory that sets the call form flag, and only for
				// the call keyword when an op attribute is present.
				operationElement.setCallForm(true);
				parser = operationElement;
			}
			else
				parser = new CallElement(node);
		}
		else if (MatchElement.MATCH_TYPE_NAMES.matches(name))
			parser = new MatchElement(node);
		else if (ContinueStatement.KEYWORD.matches(name))
			parser = new ContinueStatement(node);
		else if (DefaultElement.DEFAULT_SPEC.matches(name))
			parser = new DefaultElement(node);
		else if (ElementKind.KEYWORDS.matches(name))
		parser = new ElementKind(node);
		else if (ImportElement.IMPORT_KEY.matches(name))
			parser = new ImportElement(node);
		else if (WhileElement.KEYWORDS.matches(name))
			parser = new WhileElement(node);
		else if (ScriptHost.getKeywords().containsKey(name))
			parser = new AliasKeyword(node);
		else
			throw new ConfigurationException("rsb:parse",
					"Could not recognize the keyword '" + name + "'. Please verify the keyword name.",
					node);

		// This is stored before the parent link so that this node's own children, processed later,
		// find a NamedNode here and attach themselves.
		node.element = parser;

		// A parent whose element is missing or is not a NamedNode leaves the child unattached
		// without an error.
		if (node.getParent() != null && node.getParent().element instanceof NamedNode)
			((NamedNode) node.getParent().element).addChild(node);

		return parser;
	}
}
