package JalraTor;

import cdata.sql.ILogModule;
import cdata.sql.ILogger;
import cdata.sql.SqlParser;

/**
 * One step of a chain that works on a parsed query and hands it to the next step, if any.
 */
abstract class ParserHandler {
    protected final ParserHandler next;
    protected ILogger logger;
    protected ILogModule category = LogCategory.QUERY;

    protected ParserHandler(ParserHandler next) {
        this.next = next;
    }

    public abstract SqlParser handle(SqlParser parser);
}
