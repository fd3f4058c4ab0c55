/*
 * Callback contract for parse events that extends ParameterSink2 with an element-start event, a
 * flags event taking a boolean array, and an event carrying an element's full details.
 */
package JalraTor;

public interface ParseListener3 extends ParameterSink2 {
    
    void onElementBegin(String namespace, String prefix, String name,
        int elemType, final String data, String xPath);
    
    void onElementFlags(int nFlags, int nThreadStatus, boolean[] canResumeNextLine);
    
    void onElementFull(String namespace, String prefix, String name, String key,
        int lineNumber, String data, String xPath, long blobLocation, final String name_fullqualified,
        boolean isScrollable);
}
