package JalraTor;

/**
* An internal class for managing lists of named nodes.
*/
public abstract class NamedItemStore {

	private final Object mStore = new Object();

	/** All implementers should implement basic CRUD methods on the data store. */
	public abstract String[] getItemNames();
	public abstract void removeItem(String id);
	public abstract ServerDatabase getItem(String id);
	public abstract void addItem(ServerDatabase statement);

	/** All implementers should implement basic CRUD methods on the schema store. */
	public abstract String[] listNodeNames() throws Exception;
	public abstract void addNode(BaseDescriptor node);
	public abstract void removeNode(String nodeName);
	public abstract BaseDescriptor getNode(String nodeName);

	/** Use item name/index to set node. */
	public void setItemInt(String itemNameOrIndex, String node, int value) throws Exception {
		synchronized(mStore) {
			ServerDatabase r = getItem(itemNameOrIndex);
			if (null == r) return;

			r.grant(node, value);
		}
	}

	/** Use item name/index to set node. */
	public void setItemValue(String itemNameOrIndex, String node, MySqlPrivilege value) throws Exception {
		synchronized(mStore) {
			ServerDatabase r = getItem(itemNameOrIndex);
			if (null == r) return;
			r.grant(node, value);
		}
	}
	
	/** Use node name to set node. */
	public void setNodeInt(String node, int value) throws Exception {
		synchronized(mStore) {
			BaseDescriptor n = getNode(node);
			if (null == n) return;
			n.writeInt(value);
		}
	}

	/** Use node name to set node. */
	public void setNodeValue(String node, MySqlPrivilege value) {
		synchronized(mStore) {
			BaseDescriptor n = getNode(node);
			if (null == n) return;
			n.writeValue(value);
		}	
	}
}
