/*
 * Provides the shared base for expression nodes that act as a column: a named node with an
 * optional parent, operands supplied by subclasses through getChildren, and a value held as its
 * owner. Most lifecycle calls (prepare, evaluate, finish, bindContext, bindRowIndex, reset) walk
 * getChildren and forward to each operand, and a null list counts as no operands throughout.
 * Table-style flags such as isSorted or isPrimaryKey are read from the parent and are false
 * without one. A row's value is the owner set through setOwner or setValue, or otherwise one built
 * by the subclass's createOwner.
 */
package JalraTor;

import cdata.sql.ColumnInfo;
import cdata.sql.MetaInfo;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractColumnSource extends DoubleValue implements ExprNode {
	/**
	 * Source of every is-flag below; when null, each of them answers false.
	 */
	private ExprNode parent = null;
	private String name = null;
    /**
     * Filled by the first getColumnInfo call and reused afterwards; nothing here resets it.
     */
    private ColumnInfo columnInfo = null;
    /**
     * Listeners registered through handle and matched by identity in matches4; duplicates are
     * kept, and removeReference drops one occurrence per call.
     */
    private ArrayList<Object> references = new ArrayList<Object>();
	/**
	 * When set, resolveOwner returns it for every row; release and setValue(null) clear it.
	 */
	private Value owner = null;
	private int kind;
	private int level;
	/**
	 * Stays -1 until setIndex is called; getOrdinal reports it.
	 */
	private int index = -1;

    protected AbstractColumnSource(String name, ExprNode parent) {
    	// Passes null to the DoubleValue constructor; the value callers read comes from
    	// resolveOwner instead.
    	super(null);

    	this.parent = parent;
    	this.name = name;
    }
    
    // static methods
	public static boolean columnsEqual(ExprNode one, ExprNode two, ExecutionContext ctx) throws Exception {
		// Both lists must hold ChannelAccess elements, since they are cast below; any other
		// element type throws ClassCastException.
		List cols1 = one.getChildren();
        List cols2 = two.getChildren();
        
        // True when exactly one list is null: == binds tighter than ^, so this compares the two
        // null tests.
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
        	
        	// Operands are compared by position, so the same operands in another order are not
        	// equivalent.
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
    	// A null label becomes an empty string, so the metadata never receives null for it.
    	String name = getLabel();
    	if (name == null) {
    		name = "";
    	}
    	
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
    public abstract String getLabel();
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
		// Only the first call's columnType and length reach createColumnInfo; later calls reuse
		// the cached info.
		if (this.columnInfo == null) {
			this.columnInfo = createColumnInfo(columnType, length);
		}
		
		// The current columnType is passed with the cached names: a first call with (4, 10) fills
		// the cache, and a later call with (12, 255) reuses its names under type 12 while 255 is
		// not used.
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
		// Each flag is read through to the parent on every call, so a change in the parent's
		// answer shows here at once.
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
    	references.add(listener);
    }
    
    public void removeReference(Object listener) {
    	references.remove(listener);
    }
    
    @Override
    public boolean matches4(Object target) {
    	// A null target never matches, even if null was registered through handle.
    	if (target == null) {
    		return false;
    	}
    	
    	for (Object curr : references) {
    		// Identity, not equals: a different but equal object does not match.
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
		
		// Stops at the first target that matches; an empty list gives false.
		for (Object curr : targets) {
			if (matches4(curr)) {
				return true;
			}
		}
		
		return false;
    }
    
    @Override
    public boolean isEquivalent(ExprNode other, ExecutionContext ctx) throws Exception {
		// Names must match first; operands are compared only when they do.
		if (!StringUtils3.areEqual(getName(), other.getName()))
			return false;

		return columnsEqual(this, other, ctx);
	}
    
    /*
     * The node as an expression tree: its name is its operator, and its children its operands.
     */
    @Override
    public String getOperator() {
        return getName();
    }

    @Override
    public ExprNode getOperand() {
        List<ChannelAccess> children = getChildren();
        // Only the first operand is exposed; null when there are none.
        return children == null || children.isEmpty() ? null : children.get(0);
    }

    /**
     * Appends the operands in order.
     */
    @Override
    public void setOperands(ChannelAccess left, ChannelAccess right) {
        // Both operands go through bindPair with a null first argument, left before right.
        bindPair(null, left);
        bindPair(null, right);
    }

    @Override
    public List<ChannelAccess> getConditions() {
        return getChildren();
    }

    @Override
    public String getColumnName() {
        return getLabel();
    }

    /**
     * An expression belongs to no table of its own.
     */
    @Override
    public String getAlias() {
        return null;
    }

    @Override
    public boolean isNegated() {
        return false;
    }

    @Override
    public boolean isColumn() {
        return false;
    }

    @Override
    public boolean isFunction() {
        return false;
    }

    @Override
    public boolean isAggregate() {
        return false;
    }

    @Override
    public boolean isSubquery() {
        return false;
    }

    @Override
    public boolean isParameter() {
        return false;
    }

    @Override
    public boolean isWildcard() {
        return false;
    }

    /**
     * An expression is constant when all its operands are.
     */
    @Override
    public boolean isConstant() {
        // A null or empty operand list counts as constant, so a node with no operands is constant.
        List<ChannelAccess> children = getChildren();
        if (children != null) {
            for (ChannelAccess child : children) {
                if (!child.isConstant()) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public int getKind() {
        return kind;
    }

    @Override
    public void setKind(int kind) {
        this.kind = kind;
    }

    @Override
    public int getLevel() {
        return level;
    }

    @Override
    public void setLevel(int level) {
        this.level = level;
    }

    public int getOrdinal() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    @Override
    public void setJoinIndex(JoinRowIndex info) {}

    /*
     * The operands are prepared, evaluated and finished with the node.
     */
    @Override
    public void prepare(QueryContext context) throws Exception {
        List<ChannelAccess> children = getChildren();
        if (children != null) {
            for (ChannelAccess child : children) {
                child.prepare(context);
            }
        }
    }

    @Override
    public void evaluate(QueryContext context) throws Exception {
        List<ChannelAccess> children = getChildren();
        if (children != null) {
            for (ChannelAccess child : children) {
                child.evaluate(context);
            }
        }
    }

    @Override
    public void finish() throws Exception {
        List<ChannelAccess> children = getChildren();
        if (children != null) {
            for (ChannelAccess child : children) {
                child.finish();
            }
        }
    }

    /**
     * Drops the value the node holds; a node that owns its operands releases them first.
     */
    @Override
    public void release() throws Exception {
        // Only the held owner is cleared; the operands are not visited here.
        setOwner(null);
    }

    /*
     * The node's value for a row is its owner's.
     */
    @Override
    public Value evaluateValue(ValueList row) throws Exception {
        // With no owner set this builds a fresh one through createOwner on every call, since
        // resolveOwner does not store it.
        return resolveOwner(row);
    }

    @Override
    public Value evaluateDefault(ValueList row) throws Exception {
        return evaluateValue(row);
    }

    @Override
    public void setValue(Value value) {
        setOwner(value);
    }

    /**
     * The same name and operands that match in order.
     */
    @Override
    public boolean matchesNode(ExprNode other, QueryContext ctx) throws Exception {
        if (!StringUtils3.areEqual(getName(), other.getName()))
            return false;
        List<ChannelAccess> mine = getChildren();
        List<ChannelAccess> theirs = other.getChildren();
        // If either list is null, the nodes match only when both are null.
        if (mine == null || theirs == null)
            return mine == theirs;
        if (mine.size() != theirs.size())
            return false;
        for (int i = 0; i < mine.size(); i++) {
            // Operands are compared by position with matchesNode, recursing through the tree.
            if (!mine.get(i).matchesNode(theirs.get(i), ctx))
                return false;
        }
        return true;
    }

    /*
     * As a condition: bound, initialized and reset with its operands, and depending on theirs.
     */
    @Override
    public void initialize(ExecutionContext ctx) throws Exception {
        // Initialization amounts to binding the context into every operand.
        bindContext(ctx);
    }

    public void bindContext(ExecutionContext context) throws Exception {
        List<ChannelAccess> children = getChildren();
        if (children != null) {
            for (ChannelAccess child : children) {
                child.bindContext(context);
            }
        }
    }

    public void bindRowIndex(JoinRowIndex rowIndex) {
        List<ChannelAccess> children = getChildren();
        if (children != null) {
            for (ChannelAccess child : children) {
                child.bindRowIndex(rowIndex);
            }
        }
    }

    public void reset() throws Exception {
        List<ChannelAccess> children = getChildren();
        if (children != null) {
            for (ChannelAccess child : children) {
                child.reset();
            }
        }
    }

    /**
     * The columns that its operands depend on.
     */
    public List<ChannelAccess> getDependencies() {
        List<ChannelAccess> dependencies = new ArrayList<ChannelAccess>();
        List<ChannelAccess> children = getChildren();
        if (children != null) {
            for (ChannelAccess child : children) {
                // Gathers each operand's dependencies in operand order, duplicates included.
                dependencies.addAll(child.getDependencies());
            }
        }
        return dependencies;
    }

    /**
     * The node or one of its operands is built from one of the operations.
     */
    public boolean usesOperation(List<Object> operations) {
        // This node's own references are checked before any operand; the search stops at the first
        // hit.
        if (handleAll(operations)) {
            return true;
        }
        List<ChannelAccess> children = getChildren();
        if (children != null) {
            for (ChannelAccess child : children) {
                if (child.usesOperation(operations)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The expanded reference joins the operands.
     */
    public void insertChild(ChannelAccess after, ColumnRef child) {
        // The after argument is not consulted; the child is bound the same way setOperands binds
        // an operand.
        bindPair(null, child);
    }

    /**
     * Reads no row of its own: its value comes from its operands.
     */
    @Override
    public boolean isEmpty() {
        // Tied to isConstant, so a node with no operands also reports empty.
        return isConstant();
    }

    public String getTableAlias() {
        return getAlias();
    }

    public Value evaluate(ValueList row) throws Exception {
        return resolveOwner(row);
    }

    public Value evaluateItem(ValueList entry) throws Exception {
        // Unlike evaluate, this goes straight to the subclass's lookupOwner and skips any owner
        // set on the node.
        return lookupOwner(entry);
    }

    public Value getOverValue(ValueList row) throws Exception {
        return evaluate(row);
    }

    @Override
    public Value resolveOwner(ValueList ctx) throws Exception {
		// A set owner wins over createOwner whatever row is passed in.
		if (this.owner != null) {
			return this.owner;
		}

		// The created value is returned without being stored in owner.
		return createOwner(ctx);
	}
}
