/*
 * Collects code lists from XML. Each Field element's Name attribute becomes a key, and the Code
 * attributes of the Value elements read before that Field closes become its list. The pair is
 * handed to listener.putList when the Field ends.
 */
package JalraTor;

import java.util.Vector;

class FieldValueHandler extends XmlResponseParser 
{
    private SymbolTable listener = null;
    
    private Vector values = null;
            
    private String fieldName = null;
    
    
    public FieldValueHandler(SymbolTable listener) {
    
        super(null, new Object());
        
        this.listener = listener;
    }
    
    
    /**
     * Clears any half-built field left by an earlier parse, then parses the new document without
     * validation.
     */
    public void parse(String xml) 
    {
        this.fieldName = null;        
        this.values = null;
        
        reset();        
        setValidating(false);
        parseDocument(xml);
    }

    
    @Override
    public void startElement(String uri, String localName, String qName, boolean baseUri) 
    {        
        if (localName.equalsIgnoreCase("Field")) 
        {
            this.values = new Vector();            
            this.fieldName = getAttribute("Name");
        }
        else if (localName.equalsIgnoreCase("Value")) 
        {
            // A Value is only handled after a Field has started, because values is null otherwise.
            this.values.add(getAttribute("Code"));
        }
    }
        
    
    @Override
    public void endElement(String uri, String localName, String qName, boolean baseUri) 
    {
        // Tag names match case-insensitively; the end tag is checked by qName while the start tag
        // uses localName.
        if (qName.equalsIgnoreCase("Field")) {
            
            this.listener.putList(fieldName, values);
            
            this.fieldName = null;
            
            this.values = null;
        }
    }
}
