package JalraTor;

public class GetFullPathFormatter extends AttributeFormatter2 implements SqlNameMapper {
    @Override // JalraTor.SqlNameMapper
    public String describe() {
        String ns = "<ns prefix='Path'           name='http://www.vendor.example/formatters/path' />";
        return "<rsb:info title='[rss:attr | " + StringUtils3.getFormatterName(this) + "()]' desc='Returns the absolute path for the specified path string.'>" + (ns + "<output desc='The fully qualified location path.'/>") + "</rsb:info>";
    }

    @Override // JalraTor.AttributeFormatter2
    public String formatSingle(String text, String[] args) throws ConnectorException {
        if (StringUtils3.isNullOrEmpty(text)) {
            return "";
        }
        return StringUtils3.normalizePath(PathUtils.getFullPath(text));
    }
}
