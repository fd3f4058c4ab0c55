/*
 * Presents a result set that arrives in pages as one continuous cursor. next moves within the
 * current page of the inner PageableResultSet; at the page's end, advancePage either restores a
 * cached page or asks the source for the next one through readNextPage, which first notifies the
 * registered watchers. rowOffset counts the rows of all earlier pages, so getRow and absolute
 * convert between positions in the whole result and positions in the current page. The optional
 * PageCache keeps visited pages so absolute(-1) can return to the first one.
 */
package JalraTor;

import cdata.sql.ColumnInfo;
import cdata.sql.INextPageWatcher;

import java.util.ArrayList;
import java.util.List;

class PagedResultSet2 extends PagedResultSetBase {
	 private ManagedConnection source;
	 private List<INextPageWatcher> pageWatchers;
	 private PageCache pageCache;
	 /**
	  * Index of the current page, starting at 0 for the page the inner result set already holds.
	  */
	 private int pageIndex;
	 /**
	  * Rows in all pages before the current one; it grows before each forward page change.
	  */
	 private int rowOffset;
	 
	 public PagedResultSet2(ExtendedDataConnection context, ManagedConnection source, PageableResultSet pageableResultSet) {
	        super(context, pageableResultSet);
	        
	        this.source = source;
	        this.pageIndex = 0;
	        this.rowOffset = 0;
	        this.pageWatchers = new ArrayList<INextPageWatcher>();
	    }
	 /**
	  * The current page is stored as entry 0, which keeps cache positions equal to pageIndex as
	  * long as this runs before the first page advance; a size of zero or less leaves caching off.
	  */
	 public void enableCaching(int maxSize) throws Exception {
	        if (maxSize > 0) {
	            ((PageableResultSet)getInnerRS()).setRetainPages(true);
	            pageCache = new PageCache(maxSize);
	            pageCache.addPage(((PageableResultSet)getInnerRS()).getPageData());
	        }
	    }
	 
	 @Override	 
	public boolean next() throws Exception {
			if(getInnerRS().next()) {
				return true;
			}
			return advancePage();
	    }
	 
	 @Override
	public boolean absolute(int index) throws Exception {
		 // Rewinding to before the first row restores the first page when pages are cached;
		 // without a cache it works only while still on page 0.
		 if (index == -1) {
	            if (pageCache != null && pageCache.getPageTotal() > 0) {
	                return moveToFirstPage();
	            }
	            if (pageIndex > 0) {
	                return false;
	            }
	            rowOffset = 0;
	            return getInnerRS().absolute(-1);
	        }

	        if (index < rowOffset) {
	            throw new ConnectorException("QueryResultSet",
	                    StringUtils3.format("Index out of range: The index must be between {0} and {1}.", Integer.valueOf(rowOffset),
	                    Integer.valueOf(rowOffset + ((PagedResultSetBase)getInnerRS()).size3() - 1)));
	        }

	        // This local is the position inside the current page, not the pageIndex field; for
	        // rowOffset 100 and index 105 the inner set moves to row 5.
	        int pageIndex = index - rowOffset;
	        return getInnerRS().absolute(pageIndex);
	    }
	 
	 @Override
	public void addNextPageWatcher(INextPageWatcher watcher) {
		// Null watchers and ones already registered, by equals, are ignored, so each is told of a
		// page once per fetch.
		if (watcher != null && !this.pageWatchers.contains(watcher)) {
            this.pageWatchers.add(watcher);
        }

	}
	 
	 @Override
	public void close() throws Exception {
			// The closed flag makes repeat calls no-ops; a failure in source.open is only logged,
			// so super.close still runs.
			if (!closed) {
	            if (pageCache != null) {
	                pageCache.clear();
	            }

	            pageWatchers.clear();
	            pageIndex = 0;
	            rowOffset = 0;

	            if (source != null) {
	                try {
	                	source.open();
	                } catch (Exception e) {
	                    logger.log(1, LogCategory.WARNING.withCode("Warning"), StringUtils3.getMessage(e));
	                }
	          
	            }
	            super.close();
	        }
	}
	 
	 @Override
	public int getColumnCount() {
		return getInnerRS().getColumnCount();
	}
	 
	 @Override
	public ColumnInfo[] getMetadata() throws Exception {
		return getInnerRS().getMetadata();
	}
	 
	 @Override
	public int getRow() throws Exception {
		return rowOffset + ((PageableResultSet)getInnerRS()).getRow();
	}
	 
	 @Override
	public boolean setIndexWithinPage(int index) throws Exception {
		// Accepts -1 through the page's row count minus 1 and leaves the position unchanged
		// otherwise.
		if (index < -1 || index >= getRowsInPage()) {
            return false;
        }
        getInnerRS().absolute(index);
        return true;
	}
	 
	 @Override
	public int getRowsInPage() throws Exception {
		return ((PageableResultSet)getInnerRS()).rowCount();
	}
	 
	 @Override
	public void setCacheSize(int size) throws Exception {
		if (pageCache != null) {
            pageCache.setMaxPages(size);
        }
	}
	 
	 @Override
	public int getCacheSize() throws Exception {
		if (pageCache != null) {
            return pageCache.getMaxPages();
        }
        return 0;
	}
	 
	 @Override
	public boolean moveToFirstPage() throws Exception {
		// Works only while the window still starts at page 0, meaning trim has not moved past the
		// first page.
		if (pageCache != null && pageCache.getWindowStart() == 0) {
            Object pageData = pageCache.getPage(0);
            ((PageableResultSet)getInnerRS()).restorePage(pageData);
            pageIndex = 0;
            rowOffset = 0;
            return true;
        }
        return false;
	}
	 
	 @Override
	public boolean nextPage() throws Exception {
		return advancePage();
	}
	 
	 @Override
	public boolean IsPagingSupport() {
		return true;
	}
	 
	 public ManagedConnection getSource() {
	        return source;
	    }

	    private boolean advancePage() throws Exception {
	        pageIndex++;
	        PageableResultSet paging = (PageableResultSet)getInnerRS();

	        // A page already in the cache is restored instead of fetched; rowOffset must grow by
	        // the row count of the page being left before restorePage replaces it.
	        if (pageCache != null && pageIndex < pageCache.getPageTotal()) {
	            rowOffset += paging.rowCount();
	            paging.restorePage(pageCache.getPage(pageIndex));
	            return getInnerRS().next();
	        }

	        Object pageData = readNextPage();
	        // A null page ends the result set.
	        if (pageData == null) {
	            return false;
	        }

	        rowOffset += paging.rowCount();
	        paging.loadPage(pageData);

	        // An empty page is skipped by moving straight on to the next one, and only pages that
	        // yielded a row are cached.
	        if (!paging.next()) {
	            return advancePage();
	        }

	        if (pageCache != null) {
	            pageCache.addPage(((PageableResultSet)getInnerRS()).getPageData());
	        }
	        return true;
	    }

	    private Object readNextPage() throws Exception {
	        if (source == null) {
	            return null;
	        }

	        try {
	            // Watchers run in registration order before the page is taken from the source; a
	            // SourceProvider hands over getSource, any other source gives getSettings.
	            if (!source.isReady()) {
	                return null;
	            }

	            for (int i = 0; i < pageWatchers.size(); i++) {
	                pageWatchers.get(i).onNextPage(this);
	            }

	            if (source instanceof SourceProvider) {
	                return ((SourceProvider)source).getSource();
	            }

	            return source.getSettings();
	        } catch (Exception e) {
	            if (logger != null) {
	                logger.log(0, LogCategory.EXCEPTION, e);
	            }
	            throw new ConnectorException("", ExceptionText.getMessage(e), e);
	        }
	    }

	    class PageCache {
	        private List<Object> pages;
	        private int maxPages;
	        private int windowStart;

	        public PageCache(int maxPages) {
	            this.maxPages = maxPages;
	            this.pages = new ArrayList<Object>();
	            this.windowStart = 0;
	        }

	        public int getWindowStart() {
	            return windowStart;
	        }

	        public void setMaxPages(int maxPages) {
	            this.maxPages = maxPages;
	            trim();
	        }

	        public int getMaxPages() {
	            return maxPages;
	        }

	        public Object getPage(int index) {
	            return pages.get(index);
	        }

	        public void addPage(Object page) {
	            pages.add(page);
	            trim();
	        }

	        public int getPageTotal() {
	            return pages.size();
	        }

	        /**
	         * Only moves windowStart forward and never removes stored pages; with maxPages 2 and 5
	         * pages from windowStart 0, the loop ends at windowStart 3, the first of the last two
	         * pages, while maxPages of zero or less leaves the window where it is.
	         */
	        private void trim() {
	            if (maxPages <= 0) {
	                return;
	            }
	            for (int i = windowStart; i < getPageTotal() - maxPages; i++) {
	                windowStart = i + 1;
	            }
	        }

	        public void clear() {
	            pages.clear();
	            windowStart = 0;
	        }
	    }
}
