/*
 * Holds the delimiter characters of a delimited document format, where '\0' means unset, and
 * answers which characters act as separators, terminators or release characters. Unset values fall
 * back: the decimal mark to the field separator, and the segment terminator to CR or LF.
 * escapeDelimiters uses these checks to prefix delimiters in text with the release character, and
 * copyFrom copies all seven raw settings.
 */
package JalraTor;

public class DelimiterSettings extends ElementBase
{
	/**
	 * For every field, '\0' means not set. isEmpty is true only when all seven are unset, whatever
	 * the getters' fallbacks return.
	 */
	private char segmentTerminator = '\0'; 
	private char fieldSeparator = '\0';
	private char repetitionSeparator = '\0';
	private char subcomponentSeparator = '\0';
	private char componentSeparator = '\0';
	private char releaseChar = '\0';
	private char decimalMark = '\0';
	
	public char getReleaseChar() 
	{
		return this.releaseChar;
	}
	public void setReleaseChar(char value) 
	{
		this.releaseChar = value;
	}
	
	public char getComponentSeparator() 
	{
		return this.componentSeparator;
	}
	public void setComponentSeparator(char value) 
	{
		this.componentSeparator = value;
	}
	
	public char getRepetitionSeparator() 
	{
		return this.repetitionSeparator;
	}
	public void setRepetitionSeparator(char value) 
	{
		this.repetitionSeparator = value;
	}
	
	public char getSubcomponentSeparator() 
	{
		return this.subcomponentSeparator;
	}
	public void setSubcomponentSeparator(char value) 
	{
		this.subcomponentSeparator = value;
	}
	
	public char getFieldSeparator() 
	{
		return this.fieldSeparator;
	}
	public void setFieldSeparator(char value) 
	{
		this.fieldSeparator = value;
	}
	
	public char getSegmentTerminator() 
	{
		return this.segmentTerminator;
	}
	public void setSegmentTerminator(char value) 
	{
		this.segmentTerminator = value;
	}
	
	public char getDecimalMark()
	{
	    // An unset decimal mark reads as the field separator, so with field separator '+' and no
	    // mark set, '+' also counts as the decimal mark.
	    return (this.decimalMark == '\0') ? getFieldSeparator() : this.decimalMark;
	}
	public void setDecimalMark(char value)
	{
	    this.decimalMark = value;
	}
       
	/**
	 * Covers the terminator, the field and component separators and the decimal mark. Repetition
	 * and subcomponent separators are added only by the two wider checks below, and the release
	 * char is in none of them.
	 */
	public boolean isSeparator(char test) 
	{
		return isSegmentTerminator(test) || 
			   test == getFieldSeparator() || 
			   test == getComponentSeparator() ||
		       test == getDecimalMark();
	}
	
	public boolean isEmpty() 
	{
		return this.segmentTerminator == '\0' &&
			   this.fieldSeparator == '\0' &&  
			   this.repetitionSeparator == '\0' &&  
			   this.subcomponentSeparator == '\0' &&  
			   this.componentSeparator == '\0' &&
			   this.releaseChar == '\0' &&
			   this.decimalMark == '\0';              
	}
	
	public boolean isRepetitionOrSeparator(char test) {
		return isRepetitionSeparator(test) || isSeparator(test);
	}
	
	public boolean isSubcomponentOrSeparator(char test) {
		return isSubcomponentSeparator(test) || isRepetitionOrSeparator(test);
	}
	
	public boolean isSegmentTerminator(char test) {
		// With no terminator set, both '\r' and '\n' end a segment. A '\0' input also matches,
		// because it equals the unset value.
		return test == getSegmentTerminator() || 
		       (getSegmentTerminator() == '\0' &&
		        (test == '\r' || test == '\n'));
	}
	
	public boolean isReleaseChar(char test) {
		return test == getReleaseChar();
	}
	
	public boolean isRepetitionSeparator(char test) {
		return test == getRepetitionSeparator();
	}

	public boolean isSubcomponentSeparator(char test) {
		return test == getSubcomponentSeparator();
	}
	
	public boolean isDelimiter(char test) {
		// Compares the getters directly, so an unset field matches '\0', and the CR/LF fallback of
		// isSegmentTerminator does not apply here.
		return test == getSegmentTerminator() || 
			   test == getFieldSeparator() || 
			   test == getComponentSeparator() ||
			   test == getReleaseChar() ||
			   test == getRepetitionSeparator() ||
			   test == getSubcomponentSeparator() ||
		       test == getDecimalMark(); 
	}

	//prefixes each delimiter in field with the release char. Note that StringBuilder b is NOT cleared first so it can be reused for multiple calls.
	//if the release char is not set, a delimiter in the field can't be encoded
	public void escapeDelimiters(String field, StringBuilder b)
	{
		if(field==null)return;
		int max=field.length();
		for(int i=0;i<max;i++){
			char c=field.charAt(i);
			if (isDelimiter(c))
			{
				// With release '?' and field separator '+', "a+b" appends "a?+b". Without a
				// release char, the first delimiter found throws 1099 after the characters before
				// it have already been appended.
				if (getReleaseChar() == '\0')
				{
					String msg = "A delimiter is present in the document (" + c + ")" + ", but no release character has been set, or this standard does not support it. If the standard allows for a release character, define it, or remove the delimiter (" + c + ") from the values to translate this document.";
					throw new ProtocolException(1099, msg);
				}
					
				b.append(getReleaseChar());
			}
			b.append(c);
		}
	}
	
	/**
	 * Copies raw values from the argument, so an unset decimal mark stays unset and keeps falling
	 * back to the copied field separator.
	 */
	public void copyFrom(DelimiterSettings target)
	{
		this.segmentTerminator = target.segmentTerminator;
		this.fieldSeparator = target.fieldSeparator;
		this.repetitionSeparator = target.repetitionSeparator;
		this.subcomponentSeparator = target.subcomponentSeparator;
		this.componentSeparator = target.componentSeparator;
		this.releaseChar = target.releaseChar;
		this.decimalMark = target.decimalMark;
	}
}
