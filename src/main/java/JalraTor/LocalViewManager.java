/*
 * Manages local view definitions kept in a file, with one manager cached per connection in the
 * object store. Names and queries are read lazily into two parallel arrays by loadViews.
 * applyViewChange validates a create, alter or drop against those arrays, rewrites the whole file
 * with the change applied, and then clears the cache so that the next load rereads the file.
 */
package JalraTor;

import cdata.sql.SqlBuilder;
import cdata.sql.SqlQueryStatement;

import java.util.ArrayList;
import java.util.List;

class LocalViewManager extends LocalViewBase implements RowStateHandler {

  /**
   * The first call stores its manager under a fixed key, so the filePath of later calls on the
   * same connection is ignored.
   */
  public static LocalViewManager getInstance(ConnectionContext context,
      String filePath) {
    ObjectStore objectStore = context.getObjectStore();
    LocalViewManager manager = (LocalViewManager) objectStore
        .get("JSONViewsInstance");
    if (manager != null) {
      return manager;
    } else {
      manager = new LocalViewManager(context, filePath);
      objectStore.put("JSONViewsInstance", manager);
    }

    return manager;
  }

  private String viewsPath;
  private boolean hasViewsFile;

  public LocalViewManager(ConnectionContext context, String filePath) {
    super(context);
    this.viewsPath = filePath;
    // A null or blank path means no views file; loadViews then yields empty arrays, and
    // applyViewChange has no file to write to.
    if (StringUtils3.hasText(viewsPath)) {
      this.hasViewsFile = true;
    } else {
      this.hasViewsFile = false;
    }
  }

  @Override
  public boolean hasViews() {
    return hasViewsFile;
  }

  @Override
  protected void loadViews() throws Exception {
    // The arrays act as a cache: the file is read only while viewNames is null, which holds at
    // first and again after resetViews. Entries are paired by index, so viewNames[i] goes with
    // viewQueries[i].
    if (this.viewNames == null) {
      if (StringUtils3.hasText(viewsPath)) {
        UserDefinedViewReader reader = new UserDefinedViewReader(viewsPath,
            this.context.getLogger());
        try {
          reader.load();
        } catch (Exception ex) {
          String message = ex.getMessage();
          // Any load failure is rethrown as a provider error that carries the original message and
          // cause.
          throw new ProviderException2("JSONViews", message, ex);
        }
        List<String> nameList = new ArrayList<>();
        List<String> queryList = new ArrayList<>();
        while (reader.advance()) {
          nameList.add(reader.getName());
          queryList.add(reader.getQuery());
        }
        this.viewNames = nameList.toArray(new String[0]);
        this.viewQueries = queryList.toArray(new String[0]);

        // Called only after a file has been read, not when there is no path.
        onViewsLoaded();

      } else {
        // Empty arrays, rather than null, keep later calls from attempting the load again.
        this.viewNames = new String[] {};
        this.viewQueries = new String[] {};
      }
    } // end for if viewNames == null;
  }

  @Override
  protected boolean applyViewChange(int what, String view,
      SqlQueryStatement query) throws Exception {
    // Loading first makes the index below reflect the file's current contents.
    loadViews();
    int index = indexOfView(view);

    // Codes: 0 is create, 1 is alter and 2 is drop. Create fails on an existing name, while alter
    // and drop fail when the name is missing.
    if (what == 0) {// create
      if (index != -1) {
        throw ErrorFactory4.create("CustomizedSchemaDataContext",
            "CREATE LOCAL VIEW failed. The local view already exists. View: {0}",
            new Object[] {view});
      }
    } else if (what == 1) {// alter

      if (index == -1) {
        throw ErrorFactory4.create("CustomizedSchemaDataContext",
            "ALTER LOCAL VIEW failed. The local view does not exist. View: {0}",
            new Object[] {view});
      }
    } else if (what == 2) {// drop

      if (index == -1) {
        throw ErrorFactory4.create("CustomizedSchemaDataContext",
            "DROP LOCAL VIEW failed. The local view does not exist. View: {0}",
            new Object[] {view});
      }
    }

    UserDefinedViewWriter writer = null;
    try {
      String queryText = null;
      // With no query, as for a drop, the text stays null and is not written for the affected
      // view.
      if (query != null) {
        SqlBuilder sb = SqlBuilder.createBuilder();
        queryText = sb.build(query);
      }
      writer = new UserDefinedViewWriter(viewsPath, this.context.getLogger());
      writer.open();
      // Copies every entry except the affected one, which is rewritten only for alter; a create is
      // appended at the end. For example, with [a, b, c]: alter b writes a, b with the new query,
      // c; drop b writes a, c; create d writes a, b, c, d.
      for (int i = 0; i < this.viewNames.length; i++) {
        if (index == i) {
          if (what == 1) {
            writer.writeEntry(this.viewNames[index], queryText);
          }
        } else {
          writer.writeEntry(this.viewNames[i], this.viewQueries[i]);
        }
      }
      if (what == 0) {
        writer.writeEntry(view, queryText);
      }
    } finally {
      // Closed in finally so the writer is released even when building the query text or writing
      // an entry throws.
      if (writer != null) {
        writer.close();
      }
    }
    // Clearing the cache, column data included, makes the next access read back the file just
    // written.
    resetViews();
    return true;
  }

  /**
   * Case-insensitive lookup; returns -1 when the views are not loaded or the name is absent.
   */
  private int indexOfView(String view) {
    if (this.viewNames != null) {
      for (int i = 0; i < viewNames.length; i++) {
        if (StringUtils3.equalsIgnoreCase(view, viewNames[i])) {
          return i;
        }
      }
    }
    return -1;
  }

  private void resetViews() {
    this.viewNames = null;
    this.viewQueries = null;
    this.viewColumns = null;
  }

}
