package JalraTor;

import java.util.ArrayList;
import java.util.List;

/**
 * Base node for a schema tree of loops and segments.
 *
 */
class SchemaNode2 extends ElementBase
{
	/**
	 * Children keep insertion order; addChild is the only place in this class that appends and
	 * sets the parent.
	 */
	private List<SchemaNode2> children = new ArrayList<SchemaNode2>();
	private SchemaNode2 parent;
	private String name = "";
	private int minOccurs;
	private int maxOccurs;
	private int type;
	private boolean marked;
	/**
	 * Holds -1 until setIndex is called; both the constructor and reset restore -1.
	 */
	private int index;
	private String value = "";
	/**
	 * The documentation a schema gives for the node.
	 */
	private String notes = "";

	/**
	 * Creates a new SchemaNode object of node type 1.
	 */
	public SchemaNode2()
	{
		// Node type 1 is reported as a segment by reportMissing, and type 2 as a loop.
		this.type = 1;
		this.parent = null;
		this.minOccurs = 1;
		this.maxOccurs = 1;
		this.marked = false;
		this.index = -1;
	}

	/**
	 * Resets this SchemaNode object to be a new SchemaNode of the given node type.
	 */
	public void reset(int type)
	{
		// Clears every field back to constructor defaults, so a node can be reused under a new
		// type without carrying children or a parent over.
		this.children.clear();
		this.name = "";
		this.value = "";
		this.parent = null;
		this.minOccurs = 1;
		this.maxOccurs = 1;
		this.marked = false;
		this.index = -1;
		this.type = type;
	}

	/**
	 * Returns node type for the SchemaNode; 2 denotes a loop.
	 */

	public int getType()
	{
		return this.type;
	}

	/**
	 * Returns the tag name of the SchemaNode; empty by default.
	 */
	public String getTagName()
	{
		// Subclasses override this; messages and toString use the empty default otherwise.
		return "";
	}

	/**
	 * Returns name for the SchemaNode.
	 */
	public String getName()
	{
		return this.name;
	}

	/**
	 * Sets name for the SchemaNode.
	 */
	public void setName(String name)
	{
		this.name = name;
	}

	/**
	 * Returns minOccurs attribute for the SchemaNode.
	 */
	public int getMinOccurs()
	{
		return this.minOccurs;
	}

	/**
	 * Sets minOccurs attribute for the SchemaNode.
	 */
	public void setMinOccurs(int minOccurs)
	{
		this.minOccurs = minOccurs;
	}

	/**
	 * Returns maxOccurs attribute for the SchemaNode.
	 */
	public int getMaxOccurs()
	{
		return this.maxOccurs;
	}

	/**
	 * Sets maxOccurs attribute for the SchemaNode.
	 */
	public void setMaxOccurs(int maxOccurs)
	{
		this.maxOccurs = maxOccurs;
	}

	/**
	 * Returns true if the SchemaNode is to be considered "optional", or false otherwise.
	 */
	public boolean isOptional()
	{
		// A minOccurs of zero or below makes the node optional; the default of 1 makes it
		// required.
		return (getMinOccurs() <= 0);
	}

	/**
	 * Returns marked status for the SchemaNode.
	 */
	public boolean isMarked()
	{
		return this.marked;
	}

	/**
	 * Sets marked status for the SchemaNode.
	 */
	public void setMarked(boolean marked)
	{
		this.marked = marked;
	}

	/**
	 * Returns index for the SchemaNode.
	 */
	public int getIndex()
	{
		return this.index;
	}

	/**
	 * Sets index for the SchemaNode.
	 */
	public void setIndex(int index)
	{
		this.index = index;
	}

	/**
	 * Returns value for the SchemaNode.
	 */
	public String getValue()
	{
		return this.value;
	}

	/**
	 * Sets value for the SchemaNode.
	 */
	public void setValue(String value)
	{
		this.value = value;
	}

	public void setNotes(String notes)
	{
		this.notes = notes;
	}

	/**
	 * Returns parent for the SchemaNode.
	 */
	public SchemaNode2 getParent()
	{
		return this.parent;
	}

	/**
	 * Sets parent for the SchemaNode.
	 */
	protected void setParent(SchemaNode2 s)
	{
		this.parent = s;
	}

	/**
	 * Returns the number of children for the SchemaNode.
	 */
	public int getChildCount()
	{
		return this.children.size();
	}

	/**
	 * Adds the given child to the SchemaNode.
	 */
	public void addChild(SchemaNode2 s)
	{
		// The parent link is set before the child is added, so the child already sees its parent
		// once it is in the list.
		s.setParent(this);
		this.children.add(s);
	}

	/**
	 * Returns the child with the given index for the SchemaNode.
	 */
	public SchemaNode2 getChild(int i)
	{
		return this.children.get(i);
	}

	/**
	 * Returns the child with the given index for the SchemaNode as a Segment.
	 */
	public Segment2 getItemChild(int i)
	{
		// These casts throw ClassCastException if the child at that index is of another class; the
		// caller must know the child's kind.
		return (Segment2) getChild(i);
	}

	/**
	 * Returns the child with the given index for the SchemaNode as a LoopSegment.
	 */
	public LoopSegment getSegmentChild(int i)
	{
		return (LoopSegment) getChild(i);
	}

	/**
	 * Returns the child with the given index for the SchemaNode as a LoopElement.
	 */
	public LoopElement getElementChild(int i)
	{
		return (LoopElement) getChild(i);
	}

	/**
	 * Returns true if the child with the given index for the SchemaNode is a loop, or false otherwise.
	 */
	public boolean isLoopAt(int i)
	{
		// getChild throws for an index out of range rather than returning null, so the null check
		// only covers stored null children.
		SchemaNode2 s = getChild(i);
		return (s != null && s.getType() == 2);
	}

	/**
	 * Returns true if the child with the given index for the SchemaNode has node type 3, or false otherwise.
	 */
	public boolean isFieldAt(int i)
	{
		SchemaNode2 s = getChild(i);
		return (s != null && s.getType() == 3);
	}

	/**
	 * Reports an error for the missing required SchemaNode.
	 */
	public void reportMissing(ColumnCallback callback, int lineNumber, String segment, int segmentLength, int recordLength)
	{
		// With no callback there is nowhere to report, so the check silently does nothing.
		if (callback == null)
		{
			return;
		}

		String s = "The " + ((getType() == 2) ? "loop" : "segment") + " " + getName() + " with tag " + getTagName() + " is required, but was not found.";
		if (!StringUtils3.isNullOrEmpty(segment))
		{
			s += "(Error processing segment: " + segment + ")";
		}
		// Type 1 uses error 30 and code "3"; any other type, including loops, uses error 31 and
		// code "I7".
		if (getType() == 1)
		{
			callback.onColumn(30, s, lineNumber, segment, "000", "3", "", 0, segmentLength, recordLength);
		}
		else
		{
			callback.onColumn(31, s, lineNumber, segment, "000", "I7", "", 0, segmentLength, recordLength);
		}
	}

	/**
	 * Reports an error for the given occurrence error and SchemaNode.
	 */
	public void reportOccurrenceError(ColumnCallback callback, int instances, int lineNumber, String segment, int segmentLength, int recordLength)
	{
		if (callback == null)
		{
			return;
		}

		String s = ((getType() == 2) ? "Loop" : "Segment") + " " + getName();
		// Fires only when instances is exactly one past the limit, so a run of extra occurrences
		// is reported once. A maxOccurs of 0 or less means unbounded and skips this check. For
		// example, with maxOccurs 2 the third instance reports, the fourth does not.
		if (getMaxOccurs() > 0 && instances == getMaxOccurs() + 1)
		{
			callback.onColumn(32, s + " has more occurences that allowed by schema (" + getMaxOccurs() + ")", lineNumber, segment, "000", ((getType() == 2) ? "4" : "5"), "", 0, segmentLength, recordLength);
		}
		else if (instances < getMinOccurs())
		{
			callback.onColumn(33, s + " has fewer occurences that allowed by schema (" + getMinOccurs() + ")", lineNumber, segment, "000", ((getType() == 2) ? "I7" : "I8"), "", 0, segmentLength, recordLength);
		}
	}

	/**
	 * Returns String representation for the SchemaNode.
	 */
	@Override
	public String toString()
	{
		// For example, a node with min 0 and max 5 prints as its tag followed by "[0,5]".
		return (getTagName() + "[" + getMinOccurs() + "," + getMaxOccurs() + "]");
	}

	/**
	 * Returns the element view of the SchemaNode; null by default.
	 */
	public XmlElement getPcaView()
	{
		return null;
	}

	/**
	 * Appends the element views of the SchemaNode's children to the given XmlElement.
	 */
	protected void addChildrenTo(XmlElement d)
	{
		// Each child's view is appended as returned; the default view is null.
		for (int i = 0; i < getChildCount(); i++)
		{
			d.appendChild(getChild(i).getPcaView());
		}
	}
}
