/*
 * Filename filter that accepts only regular files whose name matches a wildcard pattern, "*" by
 * default.
 */
package JalraTor;

import java.io.File;
import java.io.FilenameFilter;

class PatternFileFilter
  implements FilenameFilter
{
  private String pattern = "*";

  public PatternFileFilter()
  {
  }

  public PatternFileFilter(String wildcard)
  {
    this.pattern = wildcard;
  }

  @Override
  public boolean accept(File base, String name)
  {
    // Resolving against the base directory lets isFile test the entry itself, so directories are
    // rejected.
    File nextFile = new File(base.getAbsolutePath(), name);

    return (nextFile.isFile()) && (StringUtils3.matches(this.pattern, name));
  }
}
