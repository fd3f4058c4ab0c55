package JalraTor;

import cdata.sql.DbOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Tracks pages used during paged operations. Once more pages are held than the configured maximum, the oldest
 * pages are released. A maximum of zero or less keeps every page.
 */
class PageCache {

    private List<Operation2> pages;
    /**
     * The limit defaults to 5 unless the MaxCachePageCount option sets it.
     */
    private int maxPages = DataAccessProvider.optionBuilder.getConfigAsInteger(DbOptions.MaxCachePageCount, 5);
    private int evictedCount;


    public PageCache() {
        this.pages = new ArrayList<Operation2>();
        this.evictedCount = 0;
    }

    public int getEvictedCount() {
        return evictedCount;
    }

    public void setMaxPages(int maxPages) {
        // apply the new limit to the pages already held
        this.maxPages = maxPages;
        evictOldPages();
    }

    public int getMaxPages() {
        return this.maxPages;
    }

    /**
     * Adding a page may release older ones at once, but they stay in the list, so indexes remain
     * stable.
     */
    public void addPage(Operation2 pg) {
        this.pages.add(pg);
        evictOldPages();
    }

    public Operation2 getPage(int index) {
        return this.pages.get(index);
    }

    public int getPageCount() {
        return this.pages.size();
    }

    /**
     * Evict pages that exceed our max page setting.
     */
    private void evictOldPages() {
        if (this.maxPages <= 0) {
            return;
        }
        // Pages are run, not removed, and evictedCount marks how many from the front are already
        // released, so none runs twice. E.g. with 7 pages and a limit of 5, pages 0 and 1 are run
        // and evictedCount becomes 2.
        for (int i = 0 + this.evictedCount; i < this.getPageCount() - this.maxPages; i++) {
            Operation2 pp = this.pages.get(i);
            pp.run();
            this.evictedCount = i + 1;
        }
    }
}
