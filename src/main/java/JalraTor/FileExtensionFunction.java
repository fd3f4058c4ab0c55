/*
 * Extracts the extension of a path held in an attribute value. The value is first passed through
 * FileNameAttribute, and then everything from the last dot onward is returned. describe supplies
 * the help markup for the formatter.
 */
package JalraTor;

/**
 * Returns the file extension from the path represented by attribute value.
 */
public class FileExtensionFunction extends AttributeFormatter2 implements SqlNameMapper{
	@Override
	public String describe(){
		StringBuilder buffer = new StringBuilder();
		buffer.append("<rsb:info title='");
		buffer.append("[rss:attr | ").append(StringUtils3.getName(this)).append("()]");
		buffer.append("' desc='Returns the file extension from the path represented by the attribute value.'>");
		buffer.append("<ns prefix='Path'           name='http://www.vendor.example/formatters/path' />");
		buffer.append("<output desc=\"\"The extension of the file; i.e., '.htm'.\"\"/>");
		buffer.append("</rsb:info>");
		return buffer.toString();
	}
	
	@Override
	public String formatSingle(String filePath, String[] ns) throws ConnectorException{
		// Null or empty input yields an empty string, and so does a name with no dot.
		if(StringUtils3.isNullOrEmpty(filePath)){
			return "";
		}
		String fileName = new FileNameAttribute().formatSingle(filePath, null);
		int extensionStartIndex= fileName.lastIndexOf('.');
		if(extensionStartIndex<0){
			return "";
		}else{
			// The dot is kept, so "page.htm" yields ".htm", and a name ending in a dot yields ".".
			return fileName.substring(extensionStartIndex);
		}
	}
}
