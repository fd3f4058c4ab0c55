/*
 * Holds one error's code, severity, SQL state, texts and display flag as plain mutable properties,
 * with a one-line summary in toString.
 */
package JalraTor;

public class ErrorInfo extends ElementBase {
    private String errorCode = "";
    private String description = "";
    private String shortDescription = "";
    private String sqlState = "";
    /**
     * Unless a setter is called, category is "Communication", source "ebms", severity 0 and the
     * error is visible; no constructor changes these.
     */
    private String category = "Communication";
    private String source = "ebms";
    private String detail = "";
    private int severity = 0;
    private boolean visible = true;

    public ErrorInfo() {
    }

    public ErrorInfo(String errorCode, int severity) {
        this(errorCode, severity, "", "");
    }

    /**
     * Sets only these four fields, so description and detail stay empty; a null errorCode passed
     * here prints as "null" in toString.
     */
    public ErrorInfo(String errorCode, int severity, String sqlState, String shortDescription) {
        this.errorCode = errorCode;
        this.severity = severity;
        this.sqlState = sqlState;
        this.shortDescription = shortDescription;
    }

    public String getCategory() {
        return this.category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getErrorCode() {
        return this.errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getDescription() {
        return this.description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getSqlState() {
        return this.sqlState;
    }

    public void setSqlState(String sqlState) {
        this.sqlState = sqlState;
    }

    public String getSource() {
        return this.source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getDetail() {
        return this.detail;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    public int getSeverity() {
        return this.severity;
    }

    public void setSeverity(int severity) {
        this.severity = severity;
    }

    public String getShortDescription() {
        return this.shortDescription;
    }

    public void setShortDescription(String shortDescription) {
        this.shortDescription = shortDescription;
    }

    public boolean isVisible() {
        return this.visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    @Override
    public String toString() {
        // Short and long descriptions are added only when non-empty: code "E1" with only the short
        // description "Timeout" gives "errorCode: E1, severity: <severity text>, ShortDescription:
        // Timeout". Detail, SQL state, category, source and visibility never appear.
        String str = "errorCode: " + getErrorCode() + ", severity: " + SeverityText.of(getSeverity());
        if (!StringUtils3.isNullOrEmpty(getShortDescription())) {
            str = str + ", ShortDescription: " + getShortDescription();
        }
        if (!StringUtils3.isNullOrEmpty(getDescription())) {
            str = str + ", Description: " + getDescription();
        }
        return str;
    }
}
