/*
 * Holds one delimited segment: its name, an ordered Vector of ElementField values, an optional
 * Segment2 schema, and the raw text, error, position and offsets that go with it. Elements are
 * appended by addElement, addComponent and appendComponent. The setters create elements on demand
 * through getOrCreateElement, binding each new element to the schema field at its index. appendTo
 * writes the segment out with the given delimiter settings. The validate methods report to a
 * ColumnCallback using 1-based element positions and the offsets from getStartOffset and
 * getEndOffset.
 */
package JalraTor;

import java.util.Vector;

public class Segment extends RejectAllFilter {
	private int position;
	private String segmentName;	
    private Segment2 schema;
    private Vector elements;
    private String rawText;
    private ProtocolException error;
    private boolean validated;
    /**
     * These offsets cover the whole segment. getStartOffset and getEndOffset return them for index
     * 0 or when there are no elements.
     */
    private int startOffset;
    private int endOffset;
    
	public Segment() {
		elements = new Vector();
		validated = false;
		schema = null;
		position = 0;
		startOffset = 0;
		endOffset = 0;
		error = null;
	}

	public Segment(int startOffset, int endOffset) {
		this();
		this.startOffset = startOffset;
		this.endOffset = endOffset;
	}

	/**
	 * Resets the segment for reuse: elements, raw text and error are cleared, and the name comes
	 * from the schema's tag name. The validated flag and the offsets are kept.
	 */
	public void setSchema( Segment2 schema ) {
		this.schema = schema;
		position = 0;
        if ( this.schema != null ) {
        	segmentName = this.schema.getTagName();
        } else {
        	segmentName = null;
        }
		elements.clear();
		rawText = null;
		error = null;
	}
	
	public Vector getElements() {
		return elements;
	}

	public int getPosition() {
		return position;
	}
	
	public void setPosition( int position ) {
		this.position = position;
	}
	
	public Segment2 getSchema() {
		return schema;
	}
	
	/**
	 * Unlike setSchema, this keeps the elements and attaches schema field i to element i, for as
	 * many as both have. With a null schema it returns without touching the element definitions.
	 */
	public void bindSchema( Segment2 schema ) {
		this.schema = schema;
		if ( this.schema == null ) {
			return;
		}
		if ( getElementCount() > 0 ) {
			for( int elementIndex = 0; elementIndex < getElementCount() && elementIndex < this.schema.getFieldCount(); elementIndex++ ) {
				getElement( elementIndex ).attachDefinition( this.schema.getField(elementIndex) );
			}
		}
	}
	
	/**
	 * The parent's name is returned only when its type is 2; any other type, or no schema, gives
	 * an empty string.
	 */
	public String getSegmentId() {
		if ( schema == null ) {
			return "";
		}
		SchemaNode2 tag = schema.getParent();
		if ( tag == null || tag.getType() != 2 ) {
			return "";
		}
		return tag.getName();
	}
	
	/**
	 * The schema's name takes precedence over segmentName, which is what appendTo writes. So
	 * toString can differ from the written tag, and it is null when neither is set.
	 */
	public String getName() {
		if ( schema != null ) {
			return schema.getName();
		}
		return getSegmentName();
	}
	
	public String getSegmentName() {
		return segmentName;
	}
	
	public void setSegmentName( String value ) {
		this.segmentName = value;
	}

	public String getRawText() {
		return rawText;
	}
	
	public void setRawText( String rawText ) {
		this.rawText = rawText;
	}

	public ProtocolException getError() {
		return error;
	}
	
	public void setError( ProtocolException error ) {
		this.error = error;
	}
	
	public boolean isValidated() {
		return validated;
	}
	
	public void setValidated( boolean value ) {
		this.validated = value;
	}
	
	/**
	 * Earlier elements win; the result is null when none match.
	 */
	public ElementField findElement( String id ) {
		for( int elementIndex = 0; elementIndex < elements.size(); elementIndex++ ) {
			ElementField element = (ElementField)elements.get( elementIndex );
			if ( StringUtils3.sameText( id, element.getDisplayName()) || StringUtils3.sameText( id, element.getPrefix() ) ) {
				return element;
			}
		}
		return null;
	}
	
	public ElementField getElement(int index) {
		return (ElementField)elements.get(index);
	}

	public int getElementCount() {
		return elements.size();
	}

	/**
	 * Drops trailing elements that are null, or optional with trimRepeats() at 0 or less. With
	 * five elements whose third is required and whose last two are optional and unrepeated, the
	 * result is 3.
	 */
	public int getTrimmedElementCount() {
		int trimmedSize = getElementCount();
		while( trimmedSize > 0 ) {
			ElementField field = getElement(trimmedSize-1);
			if ( field != null && ( !field.isOptional() || field.trimRepeats()>0 ) ) {
				break;
			}
			trimmedSize--;
		}
		return trimmedSize;
	}
	
	public ElementField getLastElement() {
		if ( elements.size() > 0 ) {
			return (ElementField)elements.get(elements.size()-1);
		}
		return null;
	}
	
	/**
	 * Out-of-range indexes give false instead of an exception.
	 */
	public boolean hasValue(int index) {
		if ( index >= 0 && index < getElementCount() ) {
			return !StringUtils3.isEmpty(getElement(index).getValue());
		}
		return false;
	}
	
	/**
	 * Out-of-range indexes raise the missing-element error from EdiUtils rather than an index
	 * exception.
	 */
	public String getValue(int index) throws ProtocolException {
		if ( index >= 0 && index < getElementCount() ) {
			return getElement(index).getValue();
		}
		throw EdiUtils.missingElement(getName(), index);
	}

	public void setIntValue(int elementIndex, int value) throws ProtocolException {
		setValue(elementIndex, ""+value);
	}

	/**
	 * getOrCreateElement grows the list as needed, so setting index 4 on a two-element segment
	 * also creates empty elements 2 and 3.
	 */
	public void setValue(int index, String value) throws ProtocolException {
		ElementField field = getOrCreateElement(index);
		if ( field == null ) {
			throw EdiUtils.missingElement(getName(), index);
		}

		if ( !field.isComposite() ) {
			field.setCurrentValue(value);
		} else {
			// A composite field may only be set to a blank value, and only when it is optional.
			if ( !StringUtils3.isBlank(value) || !field.isOptional() ) {
				throw EdiUtils.invalidValue(getName(), index);
			} else {
				field.setCurrentValue(value);
			}
		}
	}

	/**
	 * An element with no definition takes components without the composite check; only a defined,
	 * non-composite element is refused. setSubComponentValue applies the same rule.
	 */
	public void setComponentValue(int index, int componentIndex, String value) throws ProtocolException {
		ElementField field = getOrCreateElement(index);
		if ( field != null ) {
			if ( field.getDefinition() != null ) {
				if ( !field.isComposite() ) {
					throw EdiUtils.compositeNotAllowed(getName(), index);
				}
			}
			field.setElementValue(componentIndex, value);
		} else {
			throw EdiUtils.missingElement(getName(), index);
		}
	}
	
	public void setSubComponentValue(int index, int componentIndex, int subComponentIndex, String value) throws ProtocolException {
		ElementField field = getOrCreateElement(index);
		if ( field != null ) {
			if ( field.getDefinition() != null ) {
				if ( !field.isComposite() ) {
					throw EdiUtils.compositeNotAllowed(getName(), index);
				}
			}
			field.setElementPart(componentIndex, subComponentIndex, value);
		} else {
			throw EdiUtils.missingElement(getName(), index);			
		}
	}
	
	/**
	 * index is 1-based, as the validators pass it, and 0 or an empty list gives the segment start.
	 * Otherwise element index-1's ordinal is used, and an index past the end falls back to the
	 * last element. With two elements, indexes 2 and 3 both read element 1.
	 */
	public int getStartOffset( int index ) {
		if ( index == 0 || elements.size() == 0 ) {
			return startOffset;
		} else if ( elements.size() <= (index-1) ) {
			return ((ElementField)elements.get(elements.size()-1)).getOrdinal();
		} else {
			return ((ElementField)elements.get(index-1)).getOrdinal();
		}
	}
	
	/**
	 * Mirrors getStartOffset but uses getDepth; past the end, the last element's value length is
	 * added to its depth.
	 */
	public int getEndOffset( int index ) {
		if ( index == 0 || elements.size() == 0 ) {
			return endOffset;
		} else if ( elements.size() <= (index-1) ) {
			return ((ElementField)elements.get(elements.size()-1)).getDepth()+getLastElement().getValue().length();
		} else {
			return ((ElementField)elements.get(index-1)).getDepth();
		}
	}

	public ColumnSpec getElementDefinition(int index) {
		if ( schema == null ) {
			return null;
		}
		return schema.getField(index);		
	}
	
	public void requireElement(int elementIndex) {
		// Makes sure that an element exists at that index
		if ( getOrCreateElement(elementIndex) == null ) {
			throw EdiUtils.missingElement(getName(), elementIndex);
		}
	}

	/**
	 * Only the first element whose effective name matches decides: the id is accepted when that
	 * element is not empty. Later elements with the same name are not looked at.
	 */
	@Override
	public boolean accepts(String id) {
		for( int fieldIndex = 0; fieldIndex < elements.size(); fieldIndex++ ) {
			ElementField field = (ElementField)elements.get(fieldIndex);
			if ( StringUtils3.sameText( id, field.getEffectiveName() ) ) {
				return !field.isEmptyValue();
			}
		}
		return false;
	}

	@Override
	public String toString() {
		return getName();
	}

	/**
	 * Calls addGroup on the last element, and does nothing when there are no elements.
	 */
	public void resetLastElement() {
		if ( elements.size() > 0 ) {
			((ElementField)elements.get(elements.size()-1)).addGroup();
		}
	}

	/**
	 * appendTo leaves each repeated element's repeat index on its last repetition; this puts every
	 * element back to 0.
	 */
	public void resetRepetitionIndexes() {
		for( int elementIndex = 0; elementIndex < getElementCount(); elementIndex++ ) {
			getElement(elementIndex).setRepeatIndex(0);
		}
	}
	
	/**
	 * An unnamed element is named from the segment name and its 1-based position, so the third
	 * element added gets memberName(name, 3).
	 */
	public void addElement(ElementField element) {
		if ( StringUtils3.isEmpty(element.getDisplayName()) ) {
			element.setName(EdiUtils.memberName(getSegmentName(), getElementCount()+1));
		}
		elements.add(element);
	}
	
	/**
	 * With no elements yet, the component is dropped.
	 */
	public void addComponent(ElementNode e, boolean asFilteredLoad) {
		if ( elements.size() > 0 ) {
			ElementField field = (ElementField)elements.get(elements.size()-1);

			// During a filtered load, a blank component is not added to an optional element that has no children yet
			if ( field.isOptional() && field.getChildCount() == 0 && asFilteredLoad && StringUtils3.isBlank( e.getValue() ) ) {
				return;
			}
			
			field.addChild(e);
		}
	}
	
	/**
	 * The component becomes a child of the last node in the last element's current group. Nothing
	 * happens if there is no element, or if that group is null or empty.
	 */
	public void appendComponent( ElementNode e ) {
		if ( elements.size() > 0 ) {
			ItemList2 group = ((ElementField)elements.get(elements.size()-1)).currentGroup();
			if ( group != null && group.size() > 0 ) {
				group.get(group.size()-1).addChild(e);
			}
		}		
	}
	
	/**
	 * Serialises the last element with write's flag set to true, as appendTo does when
	 * useExtraRepeats is true, and stores the text as its current value.
	 */
	public void rewriteLastElement(DelimiterSettings settings) {
		if ( elements.size() > 0 ) {
			ElementField field = (ElementField)elements.get(elements.size()-1);
			StringBuilder fieldText = new StringBuilder();
			field.write( settings, true, fieldText );
			field.setCurrentValue(fieldText.toString());
		}
	}

	/**
	 * Does the same for the last component of the last element's current group, storing the text
	 * through setValue.
	 */
	public void rewriteLastComponent(DelimiterSettings settings) {
		if ( elements.size() > 0 ) {
			ItemList2 group = ((ElementField)elements.get(elements.size()-1)).currentGroup();
			if ( group != null && group.size() > 0 ) {
				ElementNode component = group.get(group.size()-1);
				StringBuilder componentText = new StringBuilder();
				component.appendTo( settings, true, componentText );
				component.setValue(componentText.toString());
			}
		}
	}
	
	/**
	 * Writes segmentName, then the elements from tagOffset on: all of them, or only up to
	 * getTrimmedElementCount when useExtraRepeats is false. The first written element is preceded
	 * by the decimal mark if one is set, and every other by the field separator. For a segment ABC
	 * with separator '*', terminator '~', no decimal mark and values 1 and 2, the output is
	 * ABC*1*2~.
	 */
	public void appendTo(DelimiterSettings settings, int tagOffset, boolean useExtraRepeats, StringBuilder output) {
		output.append(getSegmentName());
		int totalElementCount = useExtraRepeats?getElementCount():getTrimmedElementCount();
		for( int elementIndex = tagOffset; elementIndex < totalElementCount; elementIndex++ ) {
			if ( elementIndex == tagOffset && settings.getDecimalMark() != '\0' ) {
				output.append(settings.getDecimalMark());
			} else if ( settings.getFieldSeparator() != '\0' ) {
				output.append(settings.getFieldSeparator());
			}
			
			ElementField element = getElement(elementIndex);
			if ( element != null ) {
				// The repeat count is getExtraRepeats in full mode and trimRepeats otherwise, and
				// repetitions are separated by the component separator. A count of 0 or less
				// writes the element once.
				int elementExtraRepeats = useExtraRepeats?element.getExtraRepeats():element.trimRepeats();
				if ( elementExtraRepeats>0 ) {
					for( int elementRepeatIndex = 0; elementRepeatIndex < elementExtraRepeats; elementRepeatIndex++ ) {
						element.setRepeatIndex(elementRepeatIndex);
						element.write(settings, useExtraRepeats, output);
						if ( elementRepeatIndex < elementExtraRepeats-1 ) {
							output.append(settings.getComponentSeparator());
						}
					}
				} else {
					element.write(settings, useExtraRepeats, output);
				}
			}
		}
		
		char endChar = settings.getSegmentTerminator();
		if ( endChar != '\0' ) {
			output.append(endChar);
		}
	}

	/**
	 * Element positions passed to the callback are 1-based. Only the first field past the last
	 * element is checked for being missing; later required fields are not reported here.
	 */
	public void validateAgainstSchema(ColumnCallback callback, boolean processTrailingDelimiters) {
		if ( schema == null || callback == null ) {
			return;
		}
		
		int totalFieldCount = getElementCount();
		for( int fieldIndex = 0; fieldIndex < totalFieldCount; fieldIndex++ ) {
			ElementField field = getElement(fieldIndex);
			field.validate( this, fieldIndex+1, callback);
			
			// When trailing delimiters are not processed, an empty optional last element is
			// reported with code 14.
			if ( !processTrailingDelimiters && fieldIndex+1 == totalFieldCount ) {
				if ( field.isEmptyValue() && field.isOptional() ) {
					// don't allow users to have a trailing delimiter here...
					callback.onColumn(14, "Segment has trailing delimiter.", getPosition(), getSegmentName(), "000", "8", "6", totalFieldCount, getStartOffset(totalFieldCount), getEndOffset(totalFieldCount));
				}
			}
		}

		if ( schema.getFieldCount() > getElementCount() ) {
			// if schema has required fields after, then
			ColumnSpec nextField = schema.getField(getElementCount());
			if ( !nextField.isOptional() ) {
				callback.onColumn(10, "Data Element " + nextField.getName() + " is required, but it's missing.", getPosition(), getSegmentName(), "000", "8", "1", getElementCount()+1, getStartOffset(getElementCount()+1), getEndOffset(getElementCount()+1));
			}		
		}
	}
	
	/**
	 * Works like validateAgainstSchema, but against a definition passed in, checking element i
	 * against field i. A missing first required field gives code 10. Each element beyond the
	 * definition's field count gives code 14 with its 1-based position.
	 */
	public void validateElements(Segment2 definition, ColumnCallback callback) {
		if ( definition == null || callback == null ) {
			return;
		}

		// Now, we need to do the column validation loop
		for( int nodeIndex = 0; nodeIndex < this.getElementCount(); nodeIndex++ ) {
			ElementField field = getElement(nodeIndex); 
			field.validateAgainst( definition.getField(nodeIndex), nodeIndex+1, this, callback );
		}
		
		// now we check for missing... if the schema has more fields, a data element may be missing...
		if ( definition.getFieldCount() > getElementCount() ) {
			// if definition has required fields after, then
			ColumnSpec nextField = definition.getField(getElementCount());
			if ( !nextField.isOptional() ) {
				callback.onColumn(10, "Data Element " + nextField.getName() + " is required, but it's missing.", getPosition(), getSegmentName(), "000", "8", "1", getElementCount()+1, getStartOffset(getElementCount()+1), getEndOffset(getElementCount()+1));
			}		
		} else if ( definition.getFieldCount() < getElementCount() ) {
			// Check for more than should be present...
			for( int elementIndex = definition.getFieldCount(); elementIndex < getElementCount(); elementIndex++ ) {
				ElementField field = getElement(elementIndex);
				callback.onColumn(14, "Element " + field.getDisplayName() + " is not defined in the schema, but is present.", getPosition(), getSegmentName(), "000", "8", "13", elementIndex+1, getStartOffset(elementIndex+1), getEndOffset(elementIndex+1));
			}
		}
	}
	
	/**
	 * Runs the schema's segment-level rules over the whole segment's offsets first. Then each
	 * element checks its children with its 1-based position.
	 */
	public void validateSegment(ColumnCallback callback) {
		// first, we validate the top level fields...
		
		if ( schema == null || callback == null ) {
			return;
		}

		schema.writeRules( this, getPosition(), getSegmentName(), 0, startOffset, endOffset, callback);
		
		// now we do the column validation loop
		for( int nodeIndex = 0; nodeIndex < getElementCount(); nodeIndex++ ) {
			ElementField field = getElement(nodeIndex);
			field.processChildren( getPosition(), getSegmentName(), nodeIndex+1, callback );
		}
	}
		
	/**
	 * Checks each component against the particle at the same index, recursing into nested
	 * composites. An optional composite whose data or first component is empty is skipped
	 * entirely, and so is a non-primary field.
	 */
	public static void validateComposite(Segment segment, ColumnCallback callback, SequenceParticle compositeField, int elementIndex, ItemList2 compositeData) {
		if ( compositeField == null || callback == null || compositeData == null ) {
			return;
		}
		
		if ( !compositeField.isPrimaryKind() ) {
			return;
		}
		
		if ( compositeField.isOptional() ) {
			if ( compositeData.size() > 0 && !compositeData.get(0).isEmpty() ) {
				// OK
			} else {
				return;
			}
		}
		
		// A nested composite is validated with componentIndex+1 as its elementIndex, so its
		// offsets come from the component's position. A simple component keeps the outer
		// elementIndex and passes its own 1-based componentIndex.
		for( int componentIndex = 0; componentIndex < compositeData.size(); componentIndex++ ) {
			ElementNode componentNode = compositeData.get(componentIndex);
			
			// Lets fetch the particle for the component at the same index...
			ColumnSpec component = compositeField.particleAt(componentIndex);
			if ( component != null ) {
				if ( component.isPrimaryKind() ) {
					validateComposite(
						segment, 
						callback, 
						(SequenceParticle)component, 
						componentIndex+1,
						componentNode
					);
				} else {
					validateSimpleElement(
						segment, 
						callback, 
						(SdeElement)component, 
						componentNode.getValue(), 
						elementIndex, 
						componentIndex+1
					);
				}
			} else {
				callback.onColumn(
					0, 
					"Component at " + componentIndex + " is not required, but is present.", 
					segment.getPosition(), 
					segment.getSegmentName(), 
					"000", 
					"8", 
					"13", 
					elementIndex, 
					segment.getStartOffset(elementIndex), 
					segment.getEndOffset(elementIndex)
				);
			}
		}
		
		// Only the first missing component is looked at, and it is reported only when required.
		if ( compositeField.particleCount() > compositeData.size() ) {
			// Report the first missing component if it is required
			ColumnSpec nextComponent = compositeField.particleAt( compositeData.size() );
			if ( !nextComponent.isOptional() ) {
				callback.onColumn(
					13, 
					"Component " + nextComponent.getName() + " is required, but it's missing.", 
					segment.getPosition(), 
					segment.getSegmentName(), 
					"000", 
					"8", 
					"1", 
					elementIndex, 
					segment.getStartOffset(elementIndex), 
					segment.getEndOffset(elementIndex)
				);
			}		
		}
	}
	
	/**
	 * Runs three checks in order: length, enumeration, then per-type checks for a validated
	 * segment with a non-empty value. Each failure is reported separately, so one value can
	 * produce several reports.
	 */
	public static void validateSimpleElement(Segment segment, ColumnCallback callback, SdeElement sde, String value, int elementIndex, int componentIndex) {
		if ( callback == null || sde == null ) {
			return;
		}
		
		// Short values are tagged "4" and long ones "5" in the report.
		if ( !isLengthValid(value, sde.getMinLength(), sde.getMaxLength(), sde.isOptional() ) ) {
			// A null value on a required field reaches this line and is reported with a length of
			// 0.
			callback.onColumn(
				11, 
				"Value for field " + sde.getName() + " has length (" + (value == null ? 0 : value.length()) + ") outside of range [" + sde.getMinLength() + "," + sde.getMaxLength() + "].", 
				segment.getPosition(), 
				segment.getSegmentName(), 
				"000", 
				"8", 
				value == null || value.length() < sde.getMinLength() ? "4" : "5", 
				elementIndex, 
				segment.getStartOffset(elementIndex), 
				segment.getEndOffset(elementIndex)
					);
		}
		
		// Check the enumerated value if it can
		if ( !sde.matchesValue(value) ) {
			callback.onColumn(
				12, 
				"Value for field " + sde.getName() + " has value (" + value + ") not included in enumeration.", 
				segment.getPosition(), 
				segment.getSegmentName(), 
				"000", 
				"8", 
				"7", 
				elementIndex, 
				segment.getStartOffset(elementIndex), 
				segment.getEndOffset(elementIndex)
			);
		}
		
		if ( segment.isValidated() ) { // stricter checks by data type
	
			if ( value != null && value.length() > 0 ) {
				// Types 0 to 3, and any type without a case, get no extra check.
				switch ( sde.getType() ) {
					case 0:
					case 1:
					case 2:
					case 3:
						break;
					// One leading minus is allowed, and without a decimal mark the rest must be
					// numeric. Type 4 rejects any decimal mark, while type 7 needs numeric text on
					// both sides. So -12.5 passes as type 7 but is reported as type 4.
					case 4:
					case 7:
						// decimal types
						int signCharOffset = 0;
						if ( value.charAt(0) == '-' ) {
							signCharOffset++;
						}
						int decimalMark = value.indexOf('.');
						if ( 
							( decimalMark < 0 && !StringUtils3.isNumeric( value.substring(signCharOffset) ) ) 
							|| 
							( decimalMark >= 0 && 
							  ( sde.getType() ==  4 || 
							    !StringUtils3.isNumeric( value.substring(signCharOffset,decimalMark) ) ||
							    !StringUtils3.isNumeric( value.substring(decimalMark+1) ) ) 
							  )
						) {					
							callback.onColumn(
								12, 
								"Value for field " + sde.getName() + " is an invalid " + " decimal numeric.", 
								segment.getPosition(), 
								segment.getSegmentName(), 
								"000", 
								"8", 
								"10", 
								elementIndex, 
								segment.getStartOffset(elementIndex), 
								segment.getEndOffset(elementIndex)
							);
						}
						break;
					// Six characters are read as yyMMdd and eight as yyyyMMdd; any other length is
					// reported.
					case 5: // Date...
						if ( (value.length() == 6 || value.length() == 8) && EdiUtils.isValidDate(value, value.length() == 6 ? "yyMMdd" : "yyyyMMdd") ) {
						} else {
							callback.onColumn(
								12, 
								"Value for field " + sde.getName() + " is an invalid date.", 
								segment.getPosition(), 
								segment.getSegmentName(), 
								"000", 
								"8", 
								"8", 
								elementIndex, 
								segment.getStartOffset(elementIndex), 
								segment.getEndOffset(elementIndex)
							);						
						}
						break;
					// The value must be digits only, of length 4, 6, 7 or 8, with hours up to 23
					// and minutes up to 59. Seconds are not range-checked, so 2360 is reported but
					// 235999 passes.
					case 6: // Time...
						if ( 
							(value.length() == 4 || value.length() == 6 || value.length() == 7 || value.length() == 8) && 
							StringUtils3.isNumeric(value) && 
							EdiUtils.parseInt( value.substring(0, 2) ) <= 23 &&
							EdiUtils.parseInt( value.substring(2, 4) ) <= 59
						) { 
						} else {
							callback.onColumn(
								12, 
								"Value for field " + sde.getName() + " is an invalid time.", 
								segment.getPosition(), 
								segment.getSegmentName(), 
								"000", 
								"8", 
								"9", 
								elementIndex, 
								segment.getStartOffset(elementIndex), 
								segment.getEndOffset(elementIndex)
							);						
						}
						break;
				}
			}		
		}
	}
	
	/**
	 * Null is valid only for an optional field, and empty text for an optional field passes before
	 * the bounds are checked. A maxLength of 0 or less means no upper bound. With min 2 and max 5,
	 * ABCDEF fails and ABC passes.
	 */
	private static boolean isLengthValid( String value, int minLength, int maxLength, boolean isOptional ) {
		if ( value == null ) {
			return isOptional;
		} else {
			if ( value.length() <= 0  && isOptional ) {
				return true;
			}
		}
		
		if ( value.length() < minLength ) {
			return false;
		}
		
		if ( maxLength > 0 && value.length() > maxLength ) {
			return false;
		}
		
		return true;
	}
	
	/**
	 * Returns the existing element or fills the gap. A null slot is replaced in place. An index
	 * past the end first appends fresh elements for every missing index, each bound to its own
	 * schema field. Elements made here are not named by addElement's rule.
	 */
	private ElementField getOrCreateElement( int elementIndex ) {
		ElementField field = null;
		int elementCount = elements.size();
		
		if ( elementIndex < elementCount ) {
			field = (ElementField)elements.get(elementIndex);
		}
		
		if ( field == null ) {
			field = new ElementField();
			initElement( elementIndex, field );
			
			if ( elementIndex < elementCount ) {
				elements.setElementAt(field, elementIndex);
			} else if ( elementIndex >= elementCount ) {
				for( int fillIndex = elementCount; fillIndex < elementIndex; fillIndex++ ) {
					ElementField field2 = new ElementField();
					initElement( fillIndex, field2 );
					elements.add( field2 );
				}
				elements.add( field );
			}
			field = (ElementField)elements.get(elementIndex);
		}
		
		return field;
	}
	
	/**
	 * Without a schema the element gets no definition, which lets setComponentValue skip the
	 * composite check.
	 */
	private void initElement( int elementIndex, ElementField field ) {
		if ( schema != null ) {
			field.setDefinition( schema.getField(elementIndex) );
		}
	}
}
