/*
 * Models one element in a tree of values, either a simple value or a composite whose children are
 * ElementNode items held by the ItemList2 base. A ColumnSpec schema drives names, optionality,
 * child creation and validation; when the schema is a sequence (isPrimaryKind), each child is
 * bound to the particle at its own index. Callers load or set the schema, fill values with
 * setValue or setChildValue, then write the node with appendTo or validate it with checkSchema.
 * The qualified flag, pushed down to existing children, switches getName and getDisplayName
 * between stored names and schema-based names.
 */
package JalraTor;

class ElementNode extends ItemList2
{
	private String value; 
	
	private String name, displayName;
	
	private ColumnSpec schemaElement;
	
	private boolean qualified;

	@SuppressWarnings("unused")
    private int index;

	public ElementNode()
	{
		value = "";
		displayName = "";
		name = "";
		schemaElement = null;
		qualified = false;
		index = 0;
	}

	public void load(ColumnSpec scm)
	{   
	    loadValue(scm, "");
	}
	
	/**
	 * Resets the node for reuse: children are cleared and the name and alias are taken from the
	 * schema, or blanked when it is null; a null value is stored as "".
	 */
	public void loadValue(ColumnSpec scm, String value)
	{
		schemaElement = scm;

		this.value = value == null ? "" : value;

		index = 0; 
		clear(); 

		if (schemaElement != null)
		{
			name = schemaElement.getName();
			displayName = schemaElement.getAlias(); 
		}
		else
			displayName = name = "";
	}

	public String getDisplayName()
    {
        // The alias is used only when qualified and non-empty, e.g. name "E01" with alias "Code"
        // gives "Code" when qualified and "E01" otherwise.
        return qualified && displayName.length() > 0 ? displayName : name;
    }

	public String getName()
    {
        // When qualified with a schema, the schema's current name wins; otherwise the stored name
        // is used, falling back to the display name when it is null or empty.
        if (qualified && getSchemaElement() != null)
        {
            return getSchemaElement().getName();
        }

        if (!ByteUtil.isNullOrEmpty(name)) 
            return name;

        return displayName;
    }

    public void setName(String nm) 
	{
		name = nm; 
	}
	
	/**
	 * Only children present now get the flag; children added later keep their own setting.
	 */
	public void setQualified(boolean isQualified) 
	{
		this.qualified = isQualified; 
		for( int i = 0; i < size(); ++i )
			get(i).setQualified(this.qualified);
	}

    public String getValue() 
	{  
		return value;
	}
	
	public void setValue(String val) 
	{  
		value = val; 
		if( value == null )
			value = "";
	}
	
	public String getChildValue(int position) throws ProtocolException
	{
        // Reading past the existing children throws instead of returning an empty value.
        if(position >= size())
            throw EdiUtils.invalidIndex(getDisplayName(), position);

        return get(position).getValue();
	}
	
	public void setChildValue( int position, String val ) throws ProtocolException
	{
	    // The upper bound comes from the schema's particle count, not the current size, so
	    // positions beyond the existing children are accepted and filled by getOrCreateChild.
	    if(position < 0 || position >= getMaxChildCount())
            throw EdiUtils.invalidIndex(getDisplayName(), position);

	    getOrCreateChild(position).setValue(val); 
	}
	
	public ColumnSpec getSchemaElement()
	{
		return schemaElement; 
	}

	public void setSchemaElement(ColumnSpec scm)
	{
		schemaElement = scm;
		
		if( schemaElement != null )
		{
			name = schemaElement.getName(); 
			displayName = schemaElement.getAlias(); 
			
			// Existing children are rebound by index, so child i follows particle i of the new
			// sequence.
			if( schemaElement.isPrimaryKind() )
			{
				SequenceParticle scmSeq = (SequenceParticle)schemaElement;
				for( int i = 0; i < size(); ++i )
					get(i).setSchemaElement(scmSeq.particleAt(i));
			} 
		} 
	}

	
	public boolean isComposite()
	{
		if( schemaElement != null )
			return schemaElement.isPrimaryKind();

        // Without a schema, a node is composite exactly when it already has children.
        return size() > 0;
	} 
	
	public ElementNode getChild(int position) 
	{
		if (size() <= position)
            return null;

        return get(position);
	}
	
	public int getChildCount() 
	{
		return size(); 
	}

	/**
	 * Drops trailing children while each is empty and either it or this node is optional, stopping
	 * at the first one that must stay. Example: an optional parent with values "A","","" gives 1;
	 * a required parent with three required empty children gives 3.
	 */
	public int getTrimmedChildCount()
	{
	    int n = size();
        while( n > 0 )
        {
            ElementNode child = get(n - 1);

            if(!child.isEmpty() || (!isOptional() && !child.isOptional()))
                break;

            --n;
        }
        return n;
	}
	
	public boolean isOptional()
	{   
	    // No schema counts as optional; with a schema, optional means schemaElement.isEmpty() is
	    // true.
	    return schemaElement == null || schemaElement.isEmpty();
	}

	public boolean isEmpty() 
	{   
	    return value == null || value.length() == 0; 
	}
	
	public int getDataType()
	{
	    if(schemaElement == null)
            return 0;

	    // Composites report the fixed code 0x09; simple elements report their SdeElement type, so
	    // a simple schema must be an SdeElement.
	    if(isComposite())
            return 0x09;

        SdeElement sc = (SdeElement)schemaElement;
		return sc.getType();
	}
	
	public void addChild(ElementNode child)
	{
		int idx = size(); 
		// A child without its own schema is bound to the particle at the index it is about to
		// take; a child that already has one keeps it.
		if( child.getSchemaElement() == null && schemaElement != null )
		{
			if( !schemaElement.isPrimaryKind() )
				throw new ProtocolException(1099, "Schema says component " + getDisplayName() + " is simple, but document contains composites.");
			
			child.setSchemaElement(((SequenceParticle)schemaElement).particleAt(idx));
		}
		add(child);
	}
	
	public void appendTo(DelimiterSettings settings, boolean padOutput, StringBuilder sb)
	{
		if(isComposite())
		{
			// Without padding, trailing empty optional children are left out; separators go only
			// between emitted children, never after the last.
			int endidx = padOutput ? getChildCount() : getTrimmedChildCount();
			for(int i = 0 ;i < endidx; ++i)
			{
				get(i).appendTo(settings, padOutput, sb);
				if(i < endidx - 1)
					sb.append(settings.getSubcomponentSeparator());
			}
		}
		else
		{
			// Required elements are always written, even when empty; optional ones only when they
			// hold a value.
			if(!isOptional() || !isEmpty())
        		AbstractEdiDialect.appendPadded((SdeElement)schemaElement, getValue(), settings, sb);
		}
	}
	
	public void checkSchema(Segment seg, int cmdIdx, ColumnCallback handler)
	{
		if(isComposite())
		{
            checkRequiredChildren(seg, cmdIdx, handler);
		}
		else
		{
			Segment.validateSimpleElement(seg, handler, (SdeElement)schemaElement, value, cmdIdx, 0);
		}
	}
	
    @Override
    public Object clone()
	{
		ElementNode retVal = new ElementNode();
		retVal.schemaElement = schemaElement;
		retVal.name = name; 
		retVal.displayName = displayName; 
		retVal.setQualified(qualified); 
		// Children are added by reference through addChild, so the clone shares its child nodes
		// with this one; only simple nodes copy the value.
		if( isComposite() )
		{ 
			for( int i = 0; i < size(); ++i )
				retVal.addChild(get(i));
		} 
		else 
			retVal.value = value;
		
		return retVal;
	}


	
	
	/**
	 * When position is past the end, blank children bound to their particles are appended first so
	 * indices stay aligned. Example: with 2 children and position 4, blanks go to 2 and 3 and the
	 * new child to 4.
	 */
	private ElementNode getOrCreateChild(int position)
	{
	    SequenceParticle scmSeq  = (SequenceParticle)schemaElement;
	    
		int idx = size(); 
		
	    ElementNode retVal = null;
        if (position < idx)
            retVal = get(position);

		if( retVal == null )
		{
			retVal = new ElementNode();
			initChild(retVal, scmSeq, position);

			if (position < idx)
				set(retVal, position);
			else if (position >= idx)
			{
				// fill the gap between this position and end with empty items
				for (int pl = idx; pl < position; ++pl)
				{
					ElementNode ef = new ElementNode();
					initChild(ef, scmSeq, pl);
					add(ef);
				}

				add(retVal);
			}

			// Re-reads the slot so the node returned is the one actually stored.
			retVal = get(position); 
		}

		return retVal; 
	}

    private int getMaxChildCount()
    {
        if(schemaElement == null)
            return 999999999;
    
        return ((SequenceParticle) schemaElement).particleCount();
    }

    private void initChild(ElementNode item, SequenceParticle scm, int cs)
    {
        if (scm != null)
            item.load(scm.particleAt(cs));
    }

    private void reportError(ColumnCallback handler, int code, String descr, Segment seg, String occurs, int rn, int position, int length)
    {
        handler.onColumn(code, descr, seg.getPosition(), seg.getSegmentName(), "000", "8", occurs, rn, position, length);
    }
    
    private void checkRequiredChildren(Segment seg, int rn, ColumnCallback handler)
    {
        // Without a handler nothing is validated.
        if (handler == null)
            return;
    
        // If this is an optional group, make sure we won't check for its required children
        // if the first of them is empty or missing
        if (isOptional())
        {
            if (size() <= 0)
                return;
    
            ElementNode eg = get(0);
            if (eg.isEmpty())
                return;
        }
    
        // Children are validated with 1-based positions.
        for (int pos = 0; pos < size(); ++pos)
        {
            get(pos).checkSchema(seg, pos + 1, handler);
        }
    
        // Check if group contains all the items from schema
        if (schemaElement != null)
        {
            SequenceParticle scmSeq = (SequenceParticle) schemaElement;
            int scmCount = scmSeq.particleCount();
            // Only the first missing particle, at index size(), is checked; it is reported with
            // code 13 unless the schema marks it optional.
            if (scmCount > size())
            {
                ColumnSpec gs = scmSeq.particleAt(size());
    
                if (!gs.isEmpty())
                    reportError(handler, 13, "Sub component " + gs.getName() + " is required, but it's missing.", seg, "1", rn, seg.getStartOffset(rn), seg.getEndOffset(rn));
            }
        }
    }
}
