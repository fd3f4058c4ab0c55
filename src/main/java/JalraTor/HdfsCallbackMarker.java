/*
 * Marker interface with no members; implementing it only tags a type.
 */
package JalraTor;

public interface HdfsCallbackMarker {  }
