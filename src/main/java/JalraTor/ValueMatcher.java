/*
 * Row cursor that reads a column value with a non-strict JsonReader and exposes the child nodes at
 * a path as columns. parseValue must run first: it builds the reader, moves to the column path and
 * records whether that node is a single token. The row, column and value methods then move the
 * reader by path. resetSource(true) drops the reader, after which matchesRow returns false and
 * lookupColumn returns null.
 */
package JalraTor;

import cdata.sql.IResultSet;
import cdata.sql.SqlCrossApply;

class ValueMatcher extends BaseResultCursor {

    private JsonReader tokenizer;
    private boolean singleToken;

    public ValueMatcher(IResultSet resultSet, int maxRows, SqlCrossApply crossApply) throws Exception {
        super(resultSet, maxRows, crossApply);
    }

    // drops the first and last character of a non-empty value
    private String readColumn(String column) {
        // Null and empty values come back unchanged, and a non-empty value needs at least two
        // characters for the substring: xabcx gives abc.
        String concatenatedStr;
        if (column == null || column.length() == 0) {
            concatenatedStr = column;
        } else {
            concatenatedStr = column.substring(1, column.length() - 1);
        }
        return concatenatedStr;
    }

    @Override
    protected String normalizeName(String parentPath) {
        // An empty or null parent path stands for the root, $.
        return StringUtils3.isNullOrEmpty(parentPath) ? "$" : parentPath;
    }

    @Override
    protected void resetSource(boolean empty) throws Exception {
        if (empty) {
            this.tokenizer = null;
        }
    }

    @Override
    protected boolean matchesRow(String parentPath, int level) {
        return this.tokenizer != null && this.tokenizer.setPath(formatName(parentPath, level - 1, this.singleToken));
    }

    @Override
    protected String lookupColumn(String columnName) {
        return this.tokenizer == null ? null : super.lookupColumn(columnName);
    }

    @Override
    protected String readColumnValue(String path) throws Exception {
        // When the path is not found, null is returned if the current node has children or the
        // path is anything but ##value; ##value on a leaf reads the current node.
        if (!this.tokenizer.setPath(path)) {
            if (this.tokenizer.getChildCount() > 0) {
                return null;
            }
            if (!StringUtils3.areEqual("##value", path)) {
                return null;
            }
        }
        String str = null;
        // Node type 2 has its outer characters dropped, types 3 and 4 return the text as is, and
        // any other type gives null.
        switch (this.tokenizer.getNodeType()) {
            case 2:
                str = readColumn(this.tokenizer.getText());
                break;
            case 3:
            case 4:
                str = this.tokenizer.getText();
                break;
            default:
        }
        return str;
    }

    @Override
    protected int getColumnCount() {
        return this.tokenizer.getChildCount();
    }

    @Override
    protected String getColumnName(int ordinal) {
        return this.tokenizer.getChildName(ordinal);
    }

    @Override
    protected boolean[] parseValue(String value, String columnPath) {
        this.tokenizer = new JsonReader();
        this.tokenizer.setStrict(false);
        this.tokenizer.setInput(value);
        this.tokenizer.parse();
        this.tokenizer.setPath(columnPath);
        this.singleToken = this.tokenizer.getNodeType() == 1;
        return new boolean[]{this.singleToken, this.tokenizer.getChildCount() == 0};
    }
}
