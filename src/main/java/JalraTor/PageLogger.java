package JalraTor;

/**
 * Logs each page a paged result fetches: where it came from, how many rows it held and how long
 * the request took.
 */
class PageLogger {

    /**
     * The source is the page's request URI or token; an empty one stands for the first page.
     */
    public static void logPage(ExtendedDataConnection connection, String source, int rowCount, long startTime) {
        long elapsed = System.currentTimeMillis() - startTime;
        connection.log(2, LogCategory.PAGE_READ, "Page [{0}] fetched in {1} ms, {2} rows.",
                StringUtils3.isNullOrEmpty(source) ? "first" : source, elapsed, rowCount);
    }
}
