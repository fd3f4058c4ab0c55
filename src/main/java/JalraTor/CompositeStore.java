/*
 * Keeps two kinds of database entries: entries that are InformationSchemaProvider instances stay
 * in this object's own list, and every other entry goes to an inner in-memory store. The first
 * schema entry added acts as a root, and if its provider is an ItemHandler it is told about each
 * later non-schema add and about every remove. Name listing returns the schema entries first and
 * then the memory items, while lookup searches memory before the schema list. Node operations pass
 * straight through to the in-memory store, which guards its item and node lists with a single lock
 * object.
 */
package JalraTor;

import java.util.ArrayList;
import java.util.Iterator;

final class CompositeStore extends NamedItemStore {
	/**
	 * Schema-provider entries only; removeItem never takes anything out of this list, and the list
	 * is read and written without a lock.
	 */
	private final ArrayList<ServerDatabase> entries = new ArrayList<ServerDatabase>();
	private final NamedItemStore memory = new MemoryStore();

	@Override
	public void addItem(ServerDatabase entry) {
		// Schema entries skip both the root notification and the memory store.
		if(entry instanceof InformationSchemaProvider) {
			entries.add(entry);
			return;
		}
		
		// Items added before any schema entry exists are stored without telling any handler.
		if(entries.size() > 0) {
			ServerDatabase root = entries.get(0);
			if(root.getProvider() instanceof ItemHandler) {
				//inform the root's handler about the new item
				((ItemHandler)root.getProvider()).registerProvider(entry.getName(),
					entry.getProvider());
			}
		}
		
		memory.addItem(entry);
	}

	@Override
	public String[] getItemNames() {
		final String[] mNames = memory.getItemNames();

		// Example: with 2 schema entries and 3 memory items the array has 5 slots, where indexes
		// 0-1 hold schema names and 2-4 hold memory names.
		String[] entNames = new String[mNames.length + entries.size()];

		for(int i = 0; i < entries.size(); i++) {
			entNames[i] = entries.get(i).getName();
		}

		for(int i = entries.size(); i < entNames.length; i++) {
			entNames[i] = mNames[i-entries.size()];
		}

		return entNames;
	}

	@Override
	public void removeItem(String name) {
		// The root handler is notified even when no memory item has this name.
		if(entries.size() > 0) {
			ServerDatabase root = entries.get(0);
			if(root.getProvider() instanceof ItemHandler) {
				//inform the root's handler about the removed item
				((ItemHandler)root.getProvider()).unregisterProvider(name);
			}
		}
		memory.removeItem(name);
	}

	@Override
	public ServerDatabase getItem(String name) {
		// Memory is checked first, so a memory item hides a schema entry with the same name.
		ServerDatabase item = memory.getItem(name);
		if(item != null) return item;

		for(ServerDatabase p : entries) {
			if(StringUtils3.areEqual(p.getName(), name))
				return p;
		}
		return null;
	}
	
	@Override
	public String[] listNodeNames() throws Exception {
		return memory.listNodeNames();
	}
	
	@Override
	public void addNode(BaseDescriptor item) {
		memory.addNode(item);
	}

	@Override
	public void removeNode(String name) {
		memory.removeNode(name);
	}

	@Override
	public BaseDescriptor getNode(String name) {
		return memory.getNode(name);
	}
	
	class MemoryStore extends NamedItemStore {
		/**
		 * One lock guards both lists, and each method holds it for its whole scan so a listing or
		 * lookup sees a consistent list.
		 */
		private final Object lock2 = new Object();

		private final ArrayList<ServerDatabase> entries = new ArrayList<ServerDatabase>();
		private final ArrayList<BaseDescriptor> metas = new ArrayList<BaseDescriptor>();
		
		@Override
		public void addItem(ServerDatabase entry) {
			synchronized(lock2) {
				entries.add(entry);
			}
		}

		@Override
		public String[] getItemNames() {
			synchronized(lock2) {
				String[] entNames = new String[entries.size()];
				for(int i = 0; i < entNames.length; i++) {
					entNames[i] = entries.get(i).getName();
				}
				return entNames;
			}
		}

		@Override
		public void removeItem(String name) {
			synchronized(lock2) {
				for(int i = 0; i < entries.size(); i++) {
					ServerDatabase ent = entries.get(i);
					if(StringUtils3.areEqual(name, ent.getName())) {
						// Only the first matching entry is removed; addItem does not reject
						// duplicate names, so later duplicates remain.
						entries.remove(ent);
						break;
					}
				}
			}
		}

		@Override
		public ServerDatabase getItem(String name) {
			synchronized(lock2) {
				for(int i = 0; i < entries.size(); i++) {
					ServerDatabase ent = entries.get(i);
					if(StringUtils3.areEqual(name, ent.getName()))
						return ent;
				}
			}
			return null;
		}
		
		@Override
		public String[] listNodeNames() throws Exception {
			synchronized(lock2) {
				String[] nodes = new String[metas.size()];
				
				for(int i = 0; i < nodes.length; i++)
					nodes[i] = metas.get(i).getName();
				
				return nodes;
			}
		}

		@Override
		public void addNode(BaseDescriptor item) {
			synchronized(lock2) {
				metas.add(item);
			}
		}

		@Override
		public void removeNode(String name) {
			BaseDescriptor ret = null;
			
			synchronized(lock2) {
				for(int i = 0; i < metas.size(); i++) {
					BaseDescriptor l = metas.get(i);
					if(StringUtils3.areEqual(name, l.getName())) {
						metas.remove(l);
						break;
					}
				}
			}
		}

		@Override
		public BaseDescriptor getNode(String name) {
			synchronized(lock2) {
				Iterator iterator = metas.iterator();
				while(iterator.hasNext()) {
					BaseDescriptor l = (BaseDescriptor)iterator.next();
					if(StringUtils3.areEqual(l.getName(), name))
						return l;
				}
			}
			
			return null;
		}
		
	}
}
