package JalraTor;

/**
 * All behaviour comes from AbstractProcessor; this type only fixes its generic arguments.
 */
class EventRegistry extends AbstractProcessor<BucketInfo, ObjectInfo, PartInfo> implements Tracker {
	
	public EventRegistry(ConnectionContext4 context) {
		super(context);
	}
	
}
