package JalraTor;

import cdata.sql.ColumnInfo;
import cdata.sql.MetaInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Base for named expression nodes; the flag queries delegate to the parent and report false when
 * there is none.
 */
public abstract class AbstractColumnSource extends DoubleValue implements ExprNode {
	private ExprNode parent = null;
	private String name = null;
    private ColumnInfo columnInfo = null;
    private ArrayList<Object> references = new ArrayList<Object>();
	private Value owner = null;

    protected AbstractColumnSource(String name, ExprNode parent) {
    	super(null);

    	this.parent = parent;
    	this.name = name;
    }
    
    // static methods
	public static boolean columnsEqual(ExprNode one, ExprNode two, ExecutionContext ctx) throws Exception {
		List cols1 = one.getChildren();
        List cols2 = two.getChildren();
        
        // Exactly one side null gives false, both null gives true; otherwise sizes and then each
        // child pair must match in order.
        if (cols1 == null ^ cols2 == null) {
			return false;
		} else if (cols1 == null && cols2 == null) {
			return true;
		} else if (cols1.size() != cols2.size()) {
			return false;
		}
        
        for (int i = 0; i < cols1.size(); i++) {
        	ChannelAccess a = (ChannelAccess)cols1.get(i);
        	ChannelAccess b = (ChannelAccess)cols2.get(i);
        	
        	if (!a.isEquivalent(b, ctx)) {
        		return false;
        	}
        }
        
        return true;
	}
    
    // protected abstract methods
    protected abstract ColumnInfo createColumnInfo(int dataType, int length);
    protected abstract Value createOwner(ValueList ctx) throws Exception;
    
    // protected helper methods
    protected ColumnInfo buildColumnInfo(int columnType) {
    	String name = getLabel();
    	if (name == null) {
    		name = "";
    	}
    	
    	// A null label becomes an empty column name and alias.
    	return new MetaInfo(columnType, "", "", name, name, getName(), getDisplayName(), -99, 
				0, 0, 0, 0, false, false, false, true, 
				true, false, false, null, null, null);
    }

	// public abstract methods
    @Override
    public abstract void bindPair(ChannelAccess child, ChannelAccess source);
    @Override
    public abstract List<ChannelAccess> getChildren();
    @Override
    public abstract boolean isEmpty();
    @Override
    public abstract String getLabel();
    @Override
    public abstract void initialize(ExecutionContext ctx) throws Exception;
    @Override
    public abstract Value lookupOwner(ValueList ctx) throws Exception;
	@Override
	public abstract ExprNode[] getParts();
	@Override
	public abstract int getDepth();
	@Override
	public abstract int getSize();
    
    // public unimplemented methods
    @Override
    public void setSize(int size) {}
    @Override
    public void setDepth(int depth) {}
    @Override
    public void refresh() throws Exception {}
    @Override
    public void setListener(JoinRowIndex listener) {}
    
    // public methods
	public boolean canRead() {
		return false; 
	}

	public boolean canWrite() {
		return false;
	}
	
	@Override
	public void setOwner(Value owner) {
		this.owner = owner;
	}
	
	@Override
	public Value getOwner() {
		return owner;
	}
	
	@Override
	public ColumnInfo getColumnInfo(int columnType, int length) {
		// The first call caches info built with that call's type and length; later calls only
		// replace the type, keeping the cached names and other attributes.
		if (this.columnInfo == null) {
			this.columnInfo = createColumnInfo(columnType, length);
		}
		
		return MetaInfo.createFrom(columnType, this.columnInfo.getTableName(), this.columnInfo.getTableAlias(), 
				this.columnInfo.getColumnName(), this.columnInfo.getColumnAlias(), this.columnInfo);
	}
	
	@Override
	public String getName() {
		return this.name;
	}
	
	@Override
	public ExprNode getParent() {
		return this.parent;
	}

	@Override
	public String getDisplayName() {
		return this.getName();
	}
	
	@Override
	public boolean isGrouped() {
		return (getParent() == null ? false : getParent().isGrouped());
	}

	@Override
	public boolean isSorted() {
		return (getParent() == null ? false : getParent().isSorted());
	}

	@Override
	public boolean isFiltered() {
		return (getParent() == null ? false : getParent().isFiltered());
	}

	@Override
	public boolean isIdentity() {
		return (getParent() == null ? false : getParent().isIdentity());
	}
	
	@Override
	public boolean isUnique() {
		return (getParent() == null ? false : getParent().isUnique());
	}
	
	@Override
	public boolean isPrimaryKey() {
		return (getParent() == null ? false : getParent().isPrimaryKey());
	}
	
	@Override
	public boolean isForeignKey() {
		return (getParent() == null ? false : getParent().isForeignKey());
	}
	
	@Override
	public boolean isIndexed() {
		return (getParent() == null ? false : getParent().isIndexed());
	}
	
    @Override
    public void handle(Object listener) {
    	// Listeners are kept in a list, so the same listener may be added more than once; remove
    	// drops one occurrence.
    	references.add(listener);
    }
    
    public void removeReference(Object listener) {
    	references.remove(listener);
    }
    
    @Override
    public boolean matches4(Object target) {
    	// Matching is by identity (==), not equals.
    	if (target == null) {
    		return false;
    	}
    	
    	for (Object curr : references) {
    		if (target == curr) {
    			return true;
    		}
    	}
    	
    	return false;
    }
    
    @Override
    public boolean handleAll(List<Object> targets) {
		if (targets == null) {
			return false;
		}
		
		for (Object curr : targets) {
			if (matches4(curr)) {
				return true;
			}
		}
		
		return false;
    }
    
    @Override
    public boolean isEquivalent(ExprNode other, ExecutionContext ctx) throws Exception {
		// Names must match first; child columns are then compared in order.
		if (!StringUtils3.areEqual(getName(), other.getName()))
			return false;

		return columnsEqual(this, other, ctx);
	}
    
    @Override
    public Value resolveOwner(ValueList ctx) throws Exception {
		// An owner set explicitly takes priority; otherwise a new one is created on each call and
		// not stored.
		if (this.owner != null) {
			return this.owner;
		}

		return createOwner(ctx);
	}
}
