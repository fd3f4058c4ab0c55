package JalraTor;

import java.util.List;

/**
 * One request against a data source: execute runs it, fetchList returns the rows it produced.
 */
interface ErrorHandler {

    void execute() throws Exception;

    List<ResultRow> fetchList() throws Exception;

    /**
     * Gives back what the request holds while it runs; rows not yet fetched are dropped.
     */
    void close() throws Exception;
}
