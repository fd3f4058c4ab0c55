/*
 * A composite column spec of kind 2 that holds an ordered list of child specs and a list of
 * ContainerRule handlers. Flags and length are sums over the children. addElement appends an
 * SdeElement named after this spec and its 1-based position. dispatch passes the same arguments to
 * each handler in list order. isSameAs compares kind, base attributes and each child pair, and
 * getOwner builds a "cde" XML element with the children first and the handlers after.
 */
package JalraTor;

import java.util.Vector;

public class SequenceParticle extends ColumnSpec {
  private Vector particles = new Vector();
  
  private Vector handlers = new Vector();
  
  @Override
  public int getKind() {
    return 2;
  }
  
  @Override
  public int getFlags() {
    int i = 0;
    for (int index = 0; index < this.particles.size(); index++)
      i += ((ColumnSpec)this.particles.get(index)).getFlags(); 
    return i;
  }

  @Override
  public int getLength() {
    int length = 0;
    for (int index = 0; index < this.particles.size(); index++)
      length += ((ColumnSpec)this.particles.get(index)).getLength();
    return length;
  }
  
  public int particleCount() {
    return this.particles.size();
  }
  
  public ColumnSpec particleAt(int index) {
    // An index at or beyond the end gives null, but a negative index still throws from Vector.get.
    return (index < this.particles.size()) ? (ColumnSpec)this.particles.get(index) : null;
  }
  
  public void addParticle(ColumnSpec particle) {
    this.particles.add(particle);
  }
  
  public void addElement(int type, int minLength, int maxLength, boolean optional) {
    addElement(type, minLength, maxLength, optional, "");
  }
  
  public void addElement(int type, int minLength, int maxLength, boolean optional, String description) {
    SdeElement sdeElement = new SdeElement();
    // For a sequence named "S" that already holds two particles, the new element is named "S.3".
    sdeElement.setName(getName() + '.' + (particleCount() + 1));
    sdeElement.setType(type);
    sdeElement.setMinLength(minLength);
    sdeElement.setMaxLength(maxLength);
    sdeElement.setDescription(description);
    // An optional element is marked only by a size of 0; otherwise the size is not set here.
    if (optional)
      sdeElement.setSize(0); 
    addParticle((ColumnSpec)sdeElement);
  }
  
  public void addHandler(ContainerRule rule) {
    this.handlers.add(rule);
  }
  
  public void setHandlers(Vector handlers) {
    // Keeps the caller's vector itself, so later changes to it show up in dispatch and getOwner.
    this.handlers = handlers;
  }
  
  public void dispatch(RejectAllFilter filter, int position, String value, int first, int second, int third, ColumnCallback callback) {
    for (int index = 0; index < this.handlers.size(); index++)
      ((ContainerRule)this.handlers.get(index)).validate(filter, position, value, first, second, third, callback); 
  }
  
  @Override
  public boolean isSameAs(ColumnSpec other) {
    // The kind check guards the cast to SequenceParticle below.
    if (other.getKind() != 2)
      return false; 
    if (!super.isSameAs(other))
      return false; 
    SequenceParticle sequenceParticle = (SequenceParticle)other;
    Vector ownParticles = this.particles;
    Vector otherParticles = sequenceParticle.particles;
    if (ownParticles == null)
      ownParticles = new Vector(); 
    if (otherParticles == null)
      otherParticles = new Vector(); 
    if (ownParticles.size() != otherParticles.size())
      return false; 
    for (int index = 0; index < ownParticles.size(); index++) {
      ColumnSpec ownSpec = (ColumnSpec)ownParticles.get(index);
      ColumnSpec otherSpec = (ColumnSpec)otherParticles.get(index);
      // Children must match in order, so the same particles in a different order compare unequal.
      if (ownSpec.getKind() != otherSpec.getKind() || !ownSpec.isSameAs(otherSpec))
        return false; 
    } 
    return true;
  }
  
  @Override
  public XmlElement getOwner() {
    Vector vector = new Vector();
    vector.add(XmlFactory.createAttribute("name", getName()));
    // minOccurs comes from getSize and maxOccurs from getScale.
    vector.add(XmlFactory.createAttribute("minOccurs", getSize()));
    vector.add(XmlFactory.createAttribute("maxOccurs", getScale()));
    XmlElement xmlElement = XmlFactory.createElement("cde", vector, "");
    for (int index = 0; index < particleCount(); index++)
      xmlElement.appendChild(particleAt(index).getOwner()); 
    for (int index = 0; index < this.handlers.size(); index++)
      xmlElement.appendChild(((ContainerRule)this.handlers.get(index)).toRelValElement()); 
    return xmlElement;
  }
}
