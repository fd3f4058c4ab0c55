/*
 * Callback interface for parser events: errors, warnings and failures tied to a record or element,
 * the start of a segment, and segment or element data with its path and position. It declares only
 * methods and keeps no state.
 */
package JalraTor;

public interface ResultEventListener {

    void onRecordError(String element, int segmentType, int index, String message);

    void onRecordWarning(String element, int index, String message);

    void onRecordFailure(String element, int segmentType, int index, String message);

    void onSegmentStart(int segmentType, String segmentName);

    void onSegmentData(int segmentType, String segmentName, int index, String schemaId, String fieldName, String data1,
                       String data2, boolean flag, byte[] rawData, String path, int position);

    void onElementData(String element, int index, byte[] data, String name, String value, String path, boolean[] flags);

    void onElementFailure(String element, int index, byte[] data, String name, String value, String path, boolean[] flags);

    void onElementWarning(String element, int index, String message);
}
