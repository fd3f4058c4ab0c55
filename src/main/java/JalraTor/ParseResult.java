/*
 * Holds a SQL parser with the sequence number it was created for, an integer state that starts at
 * 0, and an error slot, with no logic of its own.
 */
package JalraTor;

import cdata.sql.SqlParser;

class ParseResult {
    private SqlParser parser;
    private int state;
    private Exception error;
    private int sequenceNo;

    public ParseResult(SqlParser parser, int sequenceNo) {
        this.parser = parser;
        this.sequenceNo = sequenceNo;
        this.state = 0;
    }

    public SqlParser getParser() {
        return parser;
    }

    public void setState(int state) {
        this.state = state;
    }

    public void setError(Exception error) {
        this.error = error;
    }

    public int getState() {
        return state;
    }

    public Exception getError() {
        return error;
    }

    public int getSequenceNo() {
        return sequenceNo;
    }
}
