/*
 * Turns a schema dictionary read from a stream into a DataModel tree for JSON documents. load
 * reads the dictionary, fills the model's header fields and hands each top-level entry to
 * buildNode, which recurses. Loop entries become LoopSegment or LoopElement containers that hold
 * their children. All other entries become Segment2 nodes whose fields come from the dictionary
 * group of the same name. Those fields are built by buildSimpleColumn or, for elements with
 * children, by buildCompositeColumn, which recurses in the same way.
 */
package JalraTor;

import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

class JsonSegmentLoader extends ElementBase
{
	/**
	 * Passed to EdiUtils.getIndex for every segment built. It lives as long as the loader, so all
	 * load calls on one instance share it.
	 */
	private Hashtable segmentsByName = new Hashtable();
	
	public DataModel load(String qualifier, InputStream in, String fileName) throws ProtocolException
	{
		ColumnSet dictionary = DictionaryLoader.loadSchema(qualifier, in, fileName);
		DataModel message = new DataModel();
		message.setSpecName("JSON");
		message.setDocType(dictionary.getName());
		message.setVersion(dictionary.getType());
		// The name is built as doc type_version_format, e.g. 850_4010_JSON.
		message.setName(message.getDocType() + "_" + message.getVersion() + "_" + message.getSpecName());
		buildChildren(message, dictionary);
		return message;
	}
	
	private void buildChildren(SchemaNode2 doc, ColumnSet dictionary) 
	{
		for (int i=0; i<dictionary.size(); i++)
		{
			JsonSchemaEntry segmentGroupNode = dictionary.getItem(i);
			// A null entry aborts the whole build with error 1044.
			if (segmentGroupNode == null)
				throw new ProtocolException(1044, "Cannot find schema.");
			
			buildNode(doc, dictionary, segmentGroupNode);
		}
	}
	
	private void buildNode(SchemaNode2 parent, ColumnSet dictionary, JsonSchemaEntry flatSchema) 
	{
		SchemaNode2 node = null;
		if (flatSchema.isLoop())
		{
			if (!flatSchema.isElementLoop())
				node = new LoopSegment();
			else
				node = new LoopElement();
			
			// The node is attached before its children are built, so the recursion below adds them
			// under it. An empty loop name leaves the node with its own default name.
			parent.addChild(node);
			
			String loopName = flatSchema.getName();
			if (!StringUtils3.isEmpty(loopName))
				node.setName(loopName);
			node.setMaxOccurs(flatSchema.getMaxOccurs());
			node.setMinOccurs(flatSchema.getMinOccurs());
			
			Vector children = flatSchema.getChildren();
			for (int i=0; i<children.size(); i++)
			{
				buildNode(node, dictionary, (JsonSchemaEntry) children.get(i));
			}
		}
		else
		{
			Segment2 segment = new Segment2();
			parent.addChild(segment);
			segment.setTag(flatSchema.getName());
			segment.setMinOccurs(flatSchema.getMinOccurs());
			segment.setMaxOccurs(flatSchema.getMaxOccurs());
			
			long index = EdiUtils.getIndex(segmentsByName, flatSchema.getName(), false);
			segment.setIndex((int) index);

			// The segment's fields come from the group of the same name in the same dictionary; an
			// entry that names no group stops the build with an error.
			NamedGroup segmentType = dictionary.findItem(flatSchema.getName());
			if (segmentType == null)
				throw EdiUtils.error("Could not find segment " + flatSchema.getName());

			addColumns(segment, segmentType);
			
			segment.setNotes(segmentType.getDescription());
			// Rules on the entry take precedence, and the group's extras are used only when the
			// entry has none.
			if (flatSchema.getRuleCount() > 0)
				segment.setRules(flatSchema.getRules());
			else
				segment.setRules(segmentType.getExtras());
		}
	}
	
	private void addColumns(Segment2 segment, NamedGroup segmentType) 
	{
		ColumnSpec field = null;
		for (int i=0; i<segmentType.entryCount(); i++)
		{
			SchemaNode element = segmentType.getEntry(i);
			// Each element is added as many times as getLevel returns, as a new object each time:
			// level 3 adds three fields and level 0 adds none. Composite children below repeat the
			// same way.
			for (int j=0; j<element.getLevel(); j++)
			{
				if (element.hasChildren())
					field = buildCompositeColumn(element);
				else
					field = buildSimpleColumn(element);
				
				segment.addField(field);
			}
		}
	}
	
	private SequenceParticle buildCompositeColumn(SchemaNode element) 
	{
		SequenceParticle composite = new SequenceParticle();
		
		for (int i=0; i<element.getChildCount(); i++)
		{
			SchemaNode subelement = element.getChild(i);
			for (int j=0; j<subelement.getLevel(); j++)
			{
				if (subelement.hasChildren())
					composite.addParticle(buildCompositeColumn(subelement));
				else
					composite.addParticle(buildSimpleColumn(subelement));
			}
		}
		
		composite.setAlias(element.getAlias());
		((ColumnSpec) composite).setName(element.getName());
		((ColumnSpec) composite).setDescription(element.getTitle());
		((ColumnSpec) composite).setSize(toInt(element.isFlag()));
		composite.setPosition(element.getPosition());
		composite.setHandlers(element.getExtras());
		
		return composite;
	}
	
	private SdeElement buildSimpleColumn(SchemaNode element) 
	{
		SdeElement simple = new SdeElement();

		simple.setAlias(element.getAlias());
		((ColumnSpec) simple).setName(element.getName());
		((ColumnSpec) simple).setDescription(element.getTitle());
		simple.setMinLength(element.getOffset());
		simple.setMaxLength(element.getPosition());
		simple.setType(EdiUtils.dataType(element.getValue()));
		((ColumnSpec) simple).setSize(toInt(element.isFlag()));
		simple.setPosition(element.getPosition());
		
		// Only the first item is used, giving one enum value and its description; any further
		// items are ignored.
		if (element.getItemCount() > 0)
		{
			ColumnItem item = element.getItem(0);
			simple.addEnumValue(item.getKey());
			simple.setCodeDescription(item.getValue());
		}
			
		return simple;
	}

	private int toInt(boolean value)
	{
		return value ? 1 : 0;
	}
}
