package JalraTor;

/**
 * Mutable holder for one field's enabled flag, name, title, description and value, with plain
 * getters and setters and no validation; enabled starts false and unset strings stay null.
 */
class FieldSpec {
    private boolean enabled;
    private String name;
    private String title;
    private String description;
    private String value;
    
    public boolean isEnabled() {
        return this.enabled;
    }
    
    public void setEnabled(final boolean enabled) {
        this.enabled = enabled;
    }
    
    public String getName() {
        return this.name;
    }
    
    public void setName(final String name) {
        this.name = name;
    }
    
    public String getTitle() {
        return this.title;
    }
    
    public void setTitle(final String title) {
        this.title = title;
    }
    
    public String getDescription() {
        return this.description;
    }
    
    public void setDescription(final String description) {
        this.description = description;
    }
    
    public String getValue() {
        return this.value;
    }
    
    public void setValue(final String value) {
        this.value = value;
    }
    
    public FieldSpec() {
    }
    
    /**
     * Sets only title and description; name and value stay null and enabled stays false until set.
     */
    public FieldSpec(final String title, final String description) {
        this.title = title;
        this.description = description;
    }
}
