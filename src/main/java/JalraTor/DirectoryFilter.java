package JalraTor;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Accepts only directories whose names match a pattern.
 */
class DirectoryFilter implements FilenameFilter
{
  private String pattern;
  
  /**
   * Constructs a DirectoryFilter with the pattern "*".
   */
  public DirectoryFilter()
  {
    pattern = "*";
  }
  
  /**
   * Constructs a DirectoryFilter having the passed pattern.
   *
   * @param filterPattern The pattern the directory names must match.
   */
  public DirectoryFilter(String filterPattern)
  {
    pattern = filterPattern;
  }
  
  @Override
  public boolean accept(File dir, String name)
  {
    // The name is resolved against the absolute path of dir, so the directory check does not
    // depend on the working directory.
    File f = new File(dir.getAbsolutePath(),name);
    return f.isDirectory() && (StringUtils3.matchesPattern(name, pattern));
  }
  
}
