/*
 * Marker interface that adds no members to MetaDataSink; implementing it only tags a sink.
 */
package JalraTor;

public interface ExtendedMetaDataSink extends MetaDataSink {

}
