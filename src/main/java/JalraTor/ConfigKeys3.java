package JalraTor;

/** Shared set of path related keys */
class ConfigKeys3 {

  /**
   * Keys are lower-case strings; callers use these constants so spellings match.
   */
  public static final String PATH = "path";
  public static final String FILE_PATH = "filepath";
  public static final String APP_PATH = "apppath";
  public static final String IS_FOUND = "isfound";
  
}
