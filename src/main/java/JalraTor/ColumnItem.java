package JalraTor;

/**
 * A qualifier of a JSON EDI dictionary: its name, and the code (key) with its description (value).
 */
class ColumnItem {
    private String name = "";
    private String key = "";
    private String value = "";

    public String getName() { return name;}
    public void setName(String val) { name = val;}

    public String getKey() { return key;}
    public void setKey(String val) { key = val;}

    public String getValue() { return value;}
    public void setValue(String val) { value = val;}
}
