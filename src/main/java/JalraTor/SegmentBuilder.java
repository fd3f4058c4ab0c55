package JalraTor;

import java.util.Vector;

/**
 * Builds a Segment from the text of one segment: the tag, then the elements between field
 * separators. An element is split into repeats at the settings' component separator, a repeat
 * into parts at the repetition separator and a part into subparts at the subcomponent separator,
 * the way segments write them. A release character keeps the character after it as data. The
 * elements take their definitions from the schema in order; without a schema an element that holds
 * parts becomes a composite.
 */
class SegmentBuilder
{
	private DelimiterSettings delimiters = new DelimiterSettings();
	private Segment2 schema = null;
	private Segment segment = null;
	private ParseHandler handler = null;

	public void setHandler(ParseHandler handler)
	{
		this.handler = handler;
	}

	public void setDelimiters(DelimiterSettings delimiters)
	{
		this.delimiters = delimiters;
	}

	public void setSchema(Segment2 schema)
	{
		this.schema = schema;
	}

	/**
	 * Drops the segment built last; the delimiters, schema and handler stay.
	 */
	public void clear()
	{
		this.segment = null;
	}

	/**
	 * Drops the segment built last and the schema.
	 */
	public void reset()
	{
		this.segment = null;
		this.schema = null;
	}

	public Segment getSegment()
	{
		return this.segment;
	}

	/**
	 * Reads the text of one segment, up to its terminator where it has one; the offsets give where
	 * it starts and ends in the input.
	 */
	public void parse(IntPair2 offsets, String text) throws ProtocolException
	{
		int base = (offsets == null) ? 0 : offsets.x;
		this.segment = new Segment(base, (offsets == null) ? text.length() : offsets.y);
		this.segment.setSchema(this.schema);
		this.segment.setRawText(text);

		Vector segments = split(text, 0, text.length(), this.delimiters.getSegmentTerminator());
		int end = ((int[]) segments.get(0))[1];
		Vector fields = split(text, 0, end, this.delimiters.getFieldSeparator());
		int[] tag = (int[]) fields.get(0);
		if (this.schema == null)
			this.segment.setSegmentName(text.substring(tag[0], tag[1]));

		for (int i = 1; i < fields.size(); i++)
		{
			int[] range = (int[]) fields.get(i);
			ElementField field = new ElementField(base + range[0], base + range[1]);
			if (this.schema != null && i - 1 < this.schema.getFieldCount())
				field.attachDefinition(this.schema.getField(i - 1));
			this.segment.addElement(field);

			Vector repeats = split(text, range[0], range[1], this.delimiters.getComponentSeparator());
			for (int r = 0; r < repeats.size(); r++)
			{
				if (r > 0)
					field.addGroup();
				int[] repeat = (int[]) repeats.get(r);
				readRepeat(field, text, repeat[0], repeat[1]);
			}
		}
	}

	private void readRepeat(ElementField field, String text, int start, int end) throws ProtocolException
	{
		Vector parts = split(text, start, end, this.delimiters.getRepetitionSeparator());
		boolean composite = (field.getDefinition() != null) ? field.isComposite() : parts.size() > 1;
		if (!composite)
		{
			field.setCurrentValue(unescape(text, start, end));
			return;
		}
		for (int p = 0; p < parts.size(); p++)
		{
			int[] part = (int[]) parts.get(p);
			Vector subparts = split(text, part[0], part[1], this.delimiters.getSubcomponentSeparator());
			if (subparts.size() == 1)
			{
				field.setElementValue(p, unescape(text, part[0], part[1]));
				continue;
			}
			for (int s = 0; s < subparts.size(); s++)
			{
				int[] subpart = (int[]) subparts.get(s);
				field.setElementPart(p, s, unescape(text, subpart[0], subpart[1]));
			}
		}
	}

	/**
	 * The ranges between the unreleased separators in text[start, end); a separator of 0 gives
	 * the whole range.
	 */
	private Vector split(String text, int start, int end, char separator)
	{
		Vector ranges = new Vector();
		char release = this.delimiters.getReleaseChar();
		int from = start;
		for (int i = start; separator != '\0' && i < end; i++)
		{
			char ch = text.charAt(i);
			if (release != '\0' && ch == release)
				i++;
			else if (ch == separator)
			{
				ranges.add(new int[] { from, i });
				from = i + 1;
			}
		}
		ranges.add(new int[] { from, end });
		return ranges;
	}

	private String unescape(String text, int start, int end)
	{
		char release = this.delimiters.getReleaseChar();
		if (release == '\0')
			return text.substring(start, end);
		StringBuilder value = new StringBuilder(end - start);
		for (int i = start; i < end; i++)
		{
			char ch = text.charAt(i);
			if (ch == release && i + 1 < end)
				ch = text.charAt(++i);
			value.append(ch);
		}
		return value.toString();
	}

	/**
	 * Leaves every element on its first repeat, ready to be read, and hands the segment to the
	 * handler.
	 */
	public void finish()
	{
		if (this.segment == null)
			return;
		this.segment.resetRepetitionIndexes();
		if (this.handler != null)
			this.handler.onSegment(this.segment);
	}
}
