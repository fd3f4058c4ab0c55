package JalraTor;

//ELEMENT NODE
class ElementNode3 extends ElementBase implements Cloneable {

	/**
	 * Attributes and children are owned per instance; clone builds new containers rather than
	 * sharing them.
	 */
	private UserAttributePacket attributes = new UserAttributePacket();
	private java.util.Vector children = new java.util.Vector();

	public ElementNode3() {
		this.attributes.reset();
	}

	void setAttributes(UserAttributePacket attributesProtocolMessage) {
		this.attributes.load(attributesProtocolMessage.getData(), attributesProtocolMessage.getLength());
	}

	public UserAttributePacket getAttributes() {
		return this.attributes;
	}
	public void addChild(Attribute2 child) {
		this.children.add(child);
	}

	/**
	 * Appends this node's children to the given vector without clearing it.
	 */
	public void copyChildrenTo(java.util.Vector selectableChildren) {
		for(int i = 0; i < this.children.size(); i++) {
			AbstractPacket child = (AbstractPacket)this.children.get(i);
			selectableChildren.add(child);
		}
	}


	@Override
	public Object clone() throws CloneNotSupportedException {
		// The clone gets its own attribute packet and its own Attribute2 per child, loaded from the
		// original's packets.
		ElementNode3 clone = new ElementNode3();
		clone.setAttributes(this.attributes);

		for(int i = 0; i < this.children.size(); i++) {
			Attribute2 c = new Attribute2();
			Attribute2 original = (Attribute2)this.children.get(i);
			c.load(original.getData(), original.getLength());
			clone.children.add(c);
		}
		return clone;
	}
}
