package JalraTor;

/**
 * Splits a remote path such as "/container/folder/file" into two parts, for the cloud clients that
 * address an item by a container (bucket, share, parent folder) and a name within it.
 */
public abstract class PathParser {

  /**
   * Leading slashes are ignored. With atFirst true the path splits at its first slash: head gets the
   * container and tail the rest ("/c/a/b" gives "c" and "a/b"; "/c" gives "c" and ""). With atFirst
   * false it splits at its last slash, after one trailing slash is dropped: head gets the parent path
   * and tail the last name ("/a/b/" gives "a" and "b"; "b" gives "" and "b").
   */
  public static void split(String path, TextBuffer head, TextBuffer tail, boolean atFirst) {
    String p = path == null ? "" : path;
    int start = 0;
    while (start < p.length() && p.charAt(start) == '/') {
      start++;
    }
    p = p.substring(start);
    if (!atFirst && p.endsWith("/")) {
      p = p.substring(0, p.length() - 1);
    }
    int cut = atFirst ? p.indexOf('/') : p.lastIndexOf('/');
    head.clear();
    tail.clear();
    if (cut < 0) {
      if (atFirst) {
        head.append(p);
      } else {
        tail.append(p);
      }
      return;
    }
    head.append(p.substring(0, cut));
    tail.append(p.substring(cut + 1));
  }
}
