/*
 * Specializes the object store client for buckets, objects and parts by supplying factories for
 * each element and the three Vectors that hold them. Six config property names are rejected with a
 * ProtocolException carrying code 202 before other names reach the superclass. Progress and log
 * events are forwarded to the owning ExtendedStatement when the context passed in is one, and are
 * dropped otherwise.
 */
package JalraTor;

import java.util.Vector;

public class ObjectStoreRecordBuffer extends ObjectStoreClient<BucketInfo, ObjectInfo, PartInfo> {
    private Vector keyList = new Vector();
    private Vector infoList = new Vector();
    private Vector partList = new Vector();
    private ExtendedStatement statement = null;
    
    public ObjectStoreRecordBuffer(Object context, Object rs) {
        super(context, rs, 1);
        // Any other context leaves statement null, which turns onProgress and onLog into no-ops.
        if (context instanceof ExtendedStatement) {
            statement = (ExtendedStatement)context;
        }
    }
    @Override
    protected BucketInfo newBucket() {
        return new BucketInfo();
    }
    @Override
    protected ObjectInfo newObject() {
        return new ObjectInfo();
    }
    @Override
    protected PartInfo newPart() {
        return new PartInfo();
    } 
    @Override
    protected Vector bucketList() {
        // A null field is replaced here, so each list accessor always returns a Vector.
        if (keyList == null) {
            keyList = new Vector();
        }
        return keyList;
    }
    @Override
    protected Vector objectList() {
        if (infoList == null) {
            infoList = new Vector();
        }
        return infoList;
    }
    @Override
    protected Vector partList() {
        if (partList == null) {
            partList = new Vector();
        }
        return partList;
    }
    // these config properties are not accepted here
    @Override
    protected String processConfig(PropertyReader properties) throws ProtocolException {
        // Each of these names throws, so none of them is passed on to super.processConfig; all
        // share the same message format naming the property.
        if (properties.nameEquals("EnableTransferAcceleration")) {
            throw new ProtocolException( 202, "Unknown config property name "
                 + "\"" + properties.getName() + "\"."
                 );
        } else if (properties.nameEquals("UseTransferAcceleration")) {
            throw new ProtocolException( 202, "Unknown config property name "
                 + "\"" + properties.getName() + "\"."
                 );
        } else if (properties.nameEquals("StorageClass")) {
            throw new ProtocolException( 202, "Unknown config property name "
                 + "\"" + properties.getName() + "\"."
                 );
        } else if (properties.nameEquals("ProductToken")) {
            throw new ProtocolException( 202, "Unknown config property name "
                 + "\"" + properties.getName() + "\"."
                 );
        } else if (properties.nameEquals("UserToken")) {
            throw new ProtocolException( 202, "Unknown config property name "
                 + "\"" + properties.getName() + "\"."
                 );
        } else if (properties.nameEquals("UseServerSideEncryption")) {
            throw new ProtocolException( 202, "Unknown config property name "
                 + "\"" + properties.getName() + "\"."
                 );
        }
     
        return super.processConfig(properties);
    }
    @Override
    public void onProgress(int id, int start, boolean[] counts) {
        if (statement != null) {
            statement.notifyProgress(id, start, counts);
        }
    }
    @Override
    public void onLog(int version, String path, String moved, long length, String error, String metadata, String label) {
        if (statement != null) {
            // Log details are passed through unchanged to the statement's notifyItem.
            statement.notifyItem(version, path, moved, length, error, metadata, label);
        }
    }
}
