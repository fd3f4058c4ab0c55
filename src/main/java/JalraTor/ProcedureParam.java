/*
 * Describes one procedure parameter: its names, description, Java and SQL types, default, and
 * whether it is required. It also holds a resolved value that falls back to the default on read,
 * and an applied flag that the caller sets.
 */
package JalraTor;

class ProcedureParam {
    private String shortName;
    private String qualifiedName;
    private boolean required = false;
    private String description;
    /**
     * The only constructor always overwrites this initializer and that of required, so a null type
     * argument leaves type null.
     */
    private Class<?> type = String.class;
    private String sqlTypeName;
    private Object defaultValue;
    private Object resolvedValue;
    private boolean applied;

    public String getShortName() {
        return shortName;
    }

    /**
     * The qualified name is used unless it is null or empty, and required parameters get a
     * trailing "*"; shortName "id" with no qualified name and required true gives "id*".
     */
    public String getQualifiedName() {
        return StringUtils3.isNullOrEmpty(qualifiedName) ?
            (required ? shortName + "*" : shortName) :
                (required ? qualifiedName + "*" : qualifiedName);
    }

    public String getDescription() {
        return description;
    }

    public Class<?> getType() {
        return type;
    }

    public String getSqlTypeName() {
        return sqlTypeName;
    }

    public Object getDefaultValue() {
        return defaultValue;
    }

    /**
     * The default is copied in only while no value is resolved; after setResolvedValue(null) the
     * next read returns the default again.
     */
    public Object getValue() {
        if (resolvedValue == null
                && defaultValue != null) {
            resolvedValue = defaultValue;
        }

        return resolvedValue;
    }

    public void setResolvedValue(Object value) {
        resolvedValue = value;
    }

    public boolean isRequired() {
        return required;
    }

    public boolean isApplied() {
        return applied;
    }

    public void setApplied(boolean value) {
        applied = value;
    }

    public ProcedureParam(String shortName,
                          String qualifiedName,
                          String description,
                          Class<?> type,
                          String sqlTypeName,
                          Object defaultValue,
                          boolean required) {
        this.shortName = shortName;
        this.qualifiedName = qualifiedName;
        this.description = description;
        this.type = type;
        this.sqlTypeName = sqlTypeName;
        this.defaultValue = defaultValue;
        this.required = required;
    }
}
