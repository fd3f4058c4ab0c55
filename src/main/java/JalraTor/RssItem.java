/*
 * Models an RSS item element whose fields are read and written through path strings, where a name
 * such as "enclosure@url" addresses an attribute of a child element. getXml returns a cached XML
 * string unless the item is marked modified, in which case write regenerates it. findAttribute and
 * the parsed-node constructor fill that cache from existing markup. An optional footer is written
 * after the regular content.
 */
package JalraTor;

import java.util.Vector;

public class RssItem extends XmlElement2
{
    /**
     * Cached markup; it reflects the content only while modified is false.
     */
    private String xml = "";
    private String footer = "";
    /**
     * Remembered isPermaLink value, used when a guid is set later and by isPermaLink when the
     * attribute is empty.
     */
    private boolean permaLink = true;

    public RssItem()
    {
        this("", "", "");
    }    
    
    public RssItem(String title, String description)
    {
        this(title, description, "");
    }
    
    public RssItem(String title, String description, String link)
    {
        super("item", "");
        
        // New items start modified, so the first getXml call builds the markup.
        modified = true;
        setTitle(title);
        setDescription(description);
        setLink(link);
    }
    
    // constructor that loads from a parsed node
    RssItem(XmlDocument profile, XmlElement node, boolean copy)
    {
    	super(profile, node, copy);

    	// Rebuilds the item's start tag with the node's namespace declarations, for example prefix
    	// dc gives xmlns:dc="..." and an empty prefix gives a default xmlns, then wraps the inner
    	// markup the document returns for the node.
    	StringBuffer sb = new StringBuffer("<item");
    	
    	Vector attributes = node.namespaces;
    	for (int j = 0; j < attributes.size(); j++)
    	{
    		XmlAttribute2 attr = (XmlAttribute2) attributes.elementAt(j);
    		if (attr.getPrefix().length() > 0)
    			sb.append(" xmlns:" + attr.getPrefix() + "=\"" + attr.getUri() + "\"");
    		else
    			sb.append(" xmlns=\"" + attr.getUri() + "\"");
    	}

    	String format = profile.getInnerXml(node.depth, node.count);
    	sb.append(">" + format + "</item>");
    	xml = sb.toString();
    }
    
    public String getXml() throws ProtocolException
    {
        // When modified is false the stored string is returned unchanged, so a change shows up
        // here only if it also sets modified.
        if(modified)
        {
            StringBuffer sb = new StringBuffer();
            write(sb);
            xml = sb.toString();
        }
        return xml;
    }

    public void findAttribute(String xml) throws ProtocolException
    {
        // Clears the current content, then parses the string, reads the root into this item and
        // adds each child as a copied XmlElement2.
        reset();
        XmlDocument profile = new XmlDocument(this, new Object());
        profile.parse(xml, true);

        XmlElement child = profile.root;
        readFrom(profile, child, false);
        XmlElement childNode = child.getFirstChild();
        while(childNode != null)
        {
        	XmlElement2 childItem = new XmlElement2(profile, childNode, true);
            if(childItem != null)
                add(childItem);

            childNode = childNode.getNextSibling();
        }
        
        // The input string becomes the cache and modified is cleared, so getXml returns exactly
        // the parsed text.
        this.xml = xml;
        modified = false;
    }

    public String getAuthor() throws ProtocolException
    {
        return getValue("author");
    }

    public String getCategory() throws ProtocolException
    {
        return getValue("category");
    }

    public String getCategoryDomain() throws ProtocolException
    {
        return getValue("category@domain");
    }

    public String getComments() throws ProtocolException
    {
        return getValue("comments");
    }

    public String getDescription() throws ProtocolException
    {
        return getValue("description");
    }

    public String getEnclosureLength() throws ProtocolException
    {
        return getValue("enclosure@length");
    }

    public String getEnclosureType() throws ProtocolException
    {
        return getValue("enclosure@type");
    }

    public String getEnclosureUrl() throws ProtocolException
    {
        return getValue("enclosure@url");
    }

    public String getGuid() throws ProtocolException
    {
        return getValue("guid");
    }

    public boolean isPermaLink() throws ProtocolException
    {
        // A non-empty attribute overrides the stored flag: "true" yields true and any other text
        // false. An empty attribute leaves the stored flag, which is true by default.
        if(getValue("guid@isPermaLink").length() > 0)
            permaLink = getValue("guid@isPermaLink").equals("true");
        
        return permaLink;
    }

    public String getLink() throws ProtocolException
    {
        return getValue("link");
    }

    public String getPubDate() throws ProtocolException
    {
        return getValue("pubDate");
    }

    public String getSource() throws ProtocolException
    {
        return getValue("source");
    }

    public String getSourceUrl() throws ProtocolException
    {
        return getValue("source@url");
    }

    public String getTitle() throws ProtocolException
    {
        return getValue("title");
    }

    public void setAuthor(String email) throws ProtocolException
    {
        setValue("author", email);
    }

    public void setCategory(String category) throws ProtocolException
    {
        setValue("category", category);
    }

    public void setCategoryDomain(String domain) throws ProtocolException
    {
        setValue("category@domain", domain);
    }

    public void setComments(String commentsUrl) throws ProtocolException
    {
        setValue("comments", commentsUrl);
    }

    public void setDescription(String description) throws ProtocolException
    {
        setValue("description", description);
    }

    public void setEnclosureLength(String length) throws ProtocolException
    {
        setValue("enclosure@length", length);
    }

    public void setEnclosureType(String mimeType) throws ProtocolException
    {
        setValue("enclosure@type", mimeType);
    }

    public void setEnclosureUrl(String url) throws ProtocolException
    {
        setValue("enclosure@url", url);
    }

    public void setGuid(String guid) throws ProtocolException
    {
        setValue("guid", guid);

        // An empty guid clears the isPermaLink value; otherwise the attribute is written from the
        // stored flag.
        if(guid.length() == 0)
            setValue("guid@isPermaLink", "");
        else
            setValue("guid@isPermaLink", permaLink ? "true" : "false");
    }

    public void setPermaLink(boolean permaLink) throws ProtocolException
    {
        this.permaLink = permaLink;

        // Without a guid only the field changes, and setGuid writes it later.
        if(getGuid().length() > 0)
            setValue("guid@isPermaLink", permaLink ? "true" : "false");
    }

    public void setLink(String link) throws ProtocolException
    {
        setValue("link", link);
    }

    public void setPubDate(String date) throws ProtocolException
    {
        setValue("pubDate", date);
    }

    public void setSource(String source) throws ProtocolException
    {
        setValue("source", source);
    }

    public void setSourceUrl(String url) throws ProtocolException
    {
        setValue("source@url", url);
    }

    public void setTitle(String title) throws ProtocolException
    {
        setValue("title", title);
    }
    
    public void setFooter(String footer)
    {
        this.footer = footer;
        // Marking the item modified makes getXml regenerate its markup, so the footer appears.
        modified = true;
    }
    
    @Override
    public Object clone()
    {
        RssItem item = new RssItem();
        
        // Children that are Cloneable are cloned as XmlElement2; others are added as the same
        // object, shared with this item.
        for(int i = 0; i < size(); i++)
        {
            if(elementAt(i) instanceof Cloneable)
                item.add(((XmlElement2)elementAt(i)).clone());
            else
                item.add(elementAt(i));
        }
        
        item.setFooter(footer);
        return item;
    }
    
    @Override
    public void writeContent(StringBuffer sb)
    {
        super.writeContent(sb);
        
        // The footer is appended with a trailing CRLF, and only when it is non-empty.
        if(footer.length() > 0)
            sb.append(footer + "\r\n");
    }
}
