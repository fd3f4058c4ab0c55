/*
 * Holds one data element of a segment, possibly repeated, where each repetition has a string value
 * and a list of child component nodes, both picked by repeatIndex. A ColumnSpec definition, set
 * through initialize or attachDefinition, decides whether the element is composite and binds
 * children to schema particles. Most accessors, write and the child operations act on the current
 * repetition only, so callers select it with setRepeatIndex or addGroup first. validate,
 * validateAgainst and processChildren walk every repetition and leave the index at 0. The
 * occurrence cursor picks one child of the current repetition.
 */
package JalraTor;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class ElementField extends RejectAllFilter {

  private ColumnSpec definition;
  private String name = "";
  private String prefix = "";
  private List<String> values;  // one string per repetition.
  /**
   * Parallel to values: one ItemList2 of child nodes per repetition, so both lists and repeatCount
   * grow and shrink together in addGroup and removeGroup.
   */
  private Vector groups; 
  /**
   * Index of the current child within the current repetition, read by the getCurrent* accessors;
   * setRepeatIndex resets it to 0.
   */
  private int occurrence;
  private int repeatCount;
  /**
   * Repetition that the value and child accessors read and write; setRepeatIndex rejects values
   * outside 0 to repeatCount-1.
   */
  private int repeatIndex; 
  private int ordinal;
  private int depth;
  /**
   * When set, getDisplayName prefers the prefix and getEffectiveName prefers the definition's
   * name; setNil also pushes it to every child as its qualified flag.
   */
  private boolean nil;

  /**
   * Starts with a single repetition holding an empty group and an empty value, so repeatCount 1
   * matches both list sizes and index 0 is valid.
   */
  public ElementField() {

    this.definition = null;
    this.occurrence = 0;
    this.repeatCount = 1;
    this.repeatIndex = 0;

    this.values = new ArrayList<String>();
    this.groups = new Vector();

    ItemList2 g = new ItemList2();

    this.groups.add(g);
    this.values.add("");

    nil = false;
  }

  public ElementField(int position, int depth) {
    this();
    this.ordinal = position;
    this.depth = depth;
  }

  public void setDefinition(ColumnSpec definition) {
    // the current repeat pos should have a reasonable default.
    this.initialize(definition, "");
  }

  /**
   * Resets the field to one repetition whose value is defaultValue and whose group is empty,
   * discarding all earlier repetitions and children; name and prefix come from the definition's
   * name and alias, or become empty when it is null.
   */
  public void initialize(ColumnSpec definition, String defaultValue) {

    this.occurrence = 0;
    this.repeatCount = 1;
    this.repeatIndex = 0;
    this.definition = definition;

    if (this.definition != null) {
      name = this.definition.getName();
      prefix = this.definition.getAlias();
    }
    else {
      name = "";
      prefix = "";
    }

    ItemList2 g = new ItemList2();
    values.clear();
    groups.clear();
    groups.add(g);
    values.add(defaultValue);
  }

  /**
   * Example: with nil set and alias "X" this returns "X"; with nil unset, or an empty alias, it
   * returns name.
   */
  public String getDisplayName() {
    return (nil && prefix.length() > 0 ? prefix : name);
  }

  /**
   * With nil set and a definition present, the definition's name wins; otherwise the field's own
   * name, falling back to the prefix when the name is null or empty.
   */
  public String getEffectiveName() {
    if (nil && getDefinition() != null)
      return this.getDefinition().getName();
    return !ByteUtil.isNullOrEmpty(this.name) ? this.name 
      : this.prefix;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getPrefix() {
    return prefix;
  }

  public ItemList2 currentGroup() {
    return (ItemList2) groups.get(getRepeatIndex());
  }

  public void setNil(boolean v) {
    nil = v;
    for (int i = 0; i < this.groups.size(); i++) {
      ItemList2 group = (ItemList2) this.groups.get(i);
      for (int i2 = 0; i2 < group.size(); i2++) {
        ElementNode child2 = group.get(i2);
        child2.setQualified(nil);
      }
    }
  }

  public String getCurrentValue() {
    return values.get(this.getRepeatIndex());
  }

  /**
   * Stores null as an empty string in the current repetition's slot.
   */
  public void setCurrentValue(String v) {
    if (v == null) v = "";
    values.set(this.getRepeatIndex(), v);
  }

  /**
   * Returns the NUL character when the current value is empty.
   */
  public char getFirstChar() {
    String v = this.getCurrentValue();
    if (v != null && v.length() > 0) {
      return v.charAt(0);
    }
    return '\000';
  }

  public int getIntValue() {
    return EdiUtils.parseInt(this.getCurrentValue());
  }

  public String getValue() {
    return getCurrentValue();
  }

  /**
   * The index is checked against the children present in the current repetition; an out-of-range
   * index throws the invalidIndex exception carrying the display name.
   */
  public String getElementValue(int index) throws ProtocolException {
    if (index < 0 || index >= this.getChildCount())
      throw EdiUtils
        .invalidIndex( this.getDisplayName(), index);
    ElementNode child = this.getChild(index);
    return child.getValue();
  }

  /**
   * The index is checked against getMaxOccurs rather than the present children, so writing past
   * the end creates the missing children, padding any gap as getOrCreateChild does.
   */
  public void setElementValue(int index, String v)
    throws ProtocolException {

    if (index < 0 || index >= this.getMaxOccurs())
      throw EdiUtils
        .invalidIndex(this.getDisplayName(), index);

    ElementNode element = this.getOrCreateChild(index);
    element.setValue(v);
  }

  /**
   * Same bounds and creation rule as setElementValue, but sets one component of the child through
   * setChildValue.
   */
  public void setElementPart(int index, int componentIndex, String v)
    throws ProtocolException {

    if (index < 0 || index >= this.getMaxOccurs())
      throw EdiUtils.invalidIndex( this.getDisplayName(),index);

    ElementNode element = this.getOrCreateChild(index);
    element.setChildValue(componentIndex, v);
  }

  public ColumnSpec getDefinition() {
    return this.definition;
  }

  /**
   * Unlike initialize, this keeps existing values and children: when the definition is composite,
   * each child in every repetition is bound to the schema particle at the same position, so child
   * 0 gets particle 0.
   */
  public void attachDefinition(ColumnSpec definition) {

    this.definition = definition;

    if (this.definition != null) {
      name = this.definition.getName();
      prefix = this.definition.getAlias();
      if (this.definition.isPrimaryKind()) {
        SequenceParticle comp = (SequenceParticle) this.definition;
        int n = values.size();
        for (int i = 0; i < n; i++) {
          ItemList2 g = (ItemList2) groups.get(i);
          for (int i2 = 0; i2 < g.size(); i2++) {
            ElementNode e = g.get(i2);
            e.setSchemaElement(comp.particleAt(i2));
          }
        }
      }
    }
  }

  /**
   * Returns the full repeat count, not the count minus one, once there are two or more
   * repetitions: 3 repetitions give 3 and a single one gives 0.
   */
  public int getExtraRepeats() {
    return (this.repeatCount > 1 ? this.repeatCount : 0);
  }

  /**
   * Scans repetitions from the last backwards, dropping trailing blank simple values or composites
   * with no trimmed children, and returns how many remain; repeatCount itself is unchanged.
   * Example: simple values "A", "", "" give 1. The repeat index is restored afterwards, but
   * occurrence ends at 0 because setRepeatIndex clears it.
   */
  public int trimRepeats() {
    int pos = this.repeatCount;
    int save = this.getRepeatIndex();
    while (pos > 0) {
      this.setRepeatIndex(pos - 1);
      if (!this.isComposite() && this.isEmptyValue()) {
        --pos;
      }
      else if (!this.isComposite() || this.getTrimmedChildCount() > 0) {
        break;
      }
      else {
        --pos;
      }
    }
    this.setRepeatIndex(save);
    return pos;
  }

  public int getRepeatIndex() {
    return this.repeatIndex;
  }

  /**
   * Switching repetition resets the child cursor, because groups can hold different numbers of
   * children.
   */
  public void setRepeatIndex(int n) {
    if (n < 0 || n >= this.repeatCount) {
      throw new ProtocolException(1022, "Invalid repeat index value.");
    }
    this.repeatIndex = n;
    this.occurrence = 0;
  }

  /**
   * Without a definition, the field counts as composite when the current repetition already has
   * children.
   */
  public boolean isComposite() {
    if (this.definition != null) {
      return this.definition.isPrimaryKind();
    }
    return this.getChildCount() > 0;
  }

  public ElementNode getChild(int index) {
    ItemList2 group = this.currentGroup();
    if (group.size() <= index) {
      return null;
    }
    return group.get(index);
  }

  public int getChildCount() {
    ItemList2 group = this.currentGroup();
    return group.size();
  }

  /**
   * Drops trailing children that are empty while this field or the child is optional, stopping at
   * the first child that is non-empty or required by both. Example: children "A", "", "" in an
   * optional field give 1.
   */
  public int getTrimmedChildCount() {
    int pos = this.getChildCount();
    while (pos > 0) {
      ElementNode child = this.getChild(pos - 1);
      if (!child.isEmpty() || !this.isOptional() && !child.isOptional()) {
        return pos;
      }
      --pos;
    }
    return pos;
  }

  /**
   * No definition means optional; otherwise the definition's isEmpty result is taken as the
   * optionality.
   */
  public boolean isOptional() {
    return this.definition == null || this.definition.isEmpty();
  }

  public boolean isEmptyValue() {
    return StringUtils3.isBlank( this.getCurrentValue());
  }

  public String getTypeName() {
    return EdiUtils.typeName(this.getTypeCode());
  }

  /**
   * Returns 0 without a definition and 9 for composites; only simple definitions are cast to
   * SdeElement for their own type code.
   */
  public int getTypeCode() {

    if (this.definition == null) return 0;

    if (this.isComposite()) return 9;

    return ((SdeElement)this.definition).getType();
  }

  public int getOccurrence() {
    return this.occurrence;
  }

  /**
   * The valid range is 0 to the current repetition's child count minus one.
   */
  public void setOccurrence(int v) throws ProtocolException {
    if (v < 0 || v >= this.getChildCount()) {
      throw EdiUtils.invalidIndex(
          this.name, this.occurrence);
    }
    this.occurrence = v;
  }

  public String getCurrentChildName() {
    if (this.isComposite()) {
      return this.getChild(this.occurrence).getName();
    }
    return "";
  }

  public String getCurrentChildTypeName() {
    int n = 0;
    if (this.isComposite()) {
      n = this.getChild(this.occurrence).getDataType();
    }
    return EdiUtils.typeName(n);
  }

  /**
   * For composites this returns the value of the child at occurrence, otherwise the repetition's
   * simple value.
   */
  public String getCurrentText() {
    if (this.isComposite()) {
      return this.getChild(this.occurrence).getValue();
    }
    return this.getCurrentValue();
  }

  /**
   * Namespace and schema name come from the schema particle bound to the current child, and are
   * empty for simple fields.
   */
  public String getNamespace() {
    ColumnSpec element = this.getCurrentDefinition();
    return (element != null ? element.getDisplayName() : "");
  }

  public String getSchemaName() {
    ColumnSpec element = this.getCurrentDefinition();
    return (element != null ? element.getDescription() : "");
  }

  /**
   * Prefix maps to the definition's description and namespace to its display name, mirroring
   * getSchemaName and getNamespace but for the field's own definition.
   */
  public String getDefinitionPrefix() {
    return (this.definition != null ? this.definition
      .getDescription() : "");
  }

  public String getDefinitionNamespace() {
    return (this.definition != null ? this.definition
      .getDisplayName() : "");
  }

  public int getOrdinal() {
    return this.ordinal;
  }

  public int getDepth() {
    return this.depth;
  }

  /**
   * Appends an empty group and value and makes the new repetition current, without resetting
   * occurrence.
   */
  public void addGroup() {

    ItemList2 g = new ItemList2();

    this.groups.add(g);
    this.values.add("");

    ++this.repeatCount;
    this.repeatIndex = this.repeatCount - 1;
  }

  /**
   * Removes the last repetition and moves the index back by one; with a single repetition at index
   * 0, the call leaves repeatCount 0 and repeatIndex -1.
   */
  public void removeGroup() {
    if (this.repeatCount > 0) {
      this.groups.removeElementAt(this.groups.size() - 1);
      int n = this.values.size();
      this.values.remove(n - 1);
      --this.repeatCount;
      --this.repeatIndex;
    }
  }

  /**
   * Schema particle of the child at occurrence, or null for simple fields.
   */
  private ColumnSpec getCurrentDefinition() {
    if (this.isComposite()) {
      return this.getChild(this.occurrence)
        .getSchemaElement();
    }
    return null;
  }

  /**
   * Without a definition the limit is 999999999, so indexes up to 999999998 are accepted;
   * otherwise it is the composite's particle count.
   */
  private int getMaxOccurs() {
    if (this.definition == null) {
      return 999999999;
    }
    return ((SequenceParticle) this.definition)
      .particleCount();
  }

  /**
   * Returns the current group, or null if fetching it throws; a group with no children but a
   * non-blank value gets one unbound child holding that value, so composite validation sees the
   * string as the first component.
   */
  private ItemList2 getOrCreateCurrentGroup() {
    ItemList2 g = null;
    try {
      g = this.currentGroup();
    } catch (Exception e) { }
    if (g != null) {
      if (g.size() <= 0 && !StringUtils3.isBlank( this.getCurrentValue())) {
        ElementNode ne = new ElementNode();
        ne.setValue(this.getCurrentValue());
        g.add(ne);
      }
    }
    return g;
  }

  // Add a child node if a value exists and no child yet.
  private void syncGroups() {

    // For composites only: pads groups up to the number of values, then gives each empty
    // repetition with a non-blank value one child bound to the first particle; validateChildren
    // calls this before checking.
    if (!this.isComposite()) return;

    SequenceParticle schemaRepeatingComposite = (SequenceParticle) this.getDefinition();
    ColumnSpec childDef = schemaRepeatingComposite.particleAt(0);

    int n = this.values.size();
    for (int i = 0; i < n; i++) {
      while (this.groups.size() <= i) {
        this.groups.add(new ItemList2());
      }
      ItemList2 g = (ItemList2) this.groups.get(i);
      if (g.size() <= 0 && !StringUtils3.isBlank(this.values.get(i))) {
        ElementNode ne = new ElementNode();
        ne.setValue(this.values.get(i));
        ne.setSchemaElement(childDef);
        g.add(ne);
      }
    }
  }

  /**
   * Unbound children are bound to the particle at the next position in the current repetition,
   * e.g. a third child gets particle 2; a simple definition rejects the child with error 1099.
   */
  public void addChild(ElementNode child) {

    ItemList2 group = this.currentGroup();

    int n = group.size();
    if (child.getSchemaElement() == null
      && this.definition != null) {

      if (!this.definition.isPrimaryKind()) {
        throw new ProtocolException(1099, "Schema says element " + this.getDisplayName() + " is simple, but document contains composites.");
      }
      child.setSchemaElement(((SequenceParticle) this.definition).particleAt(n));
    }

    group.add(child);
  }

  /**
   * Writes only the current repetition. Simple values go through appendPadded unless the field is
   * optional and blank; composite children are all written when explicit, else only up to
   * getTrimmedChildCount, joined by the repetition separator from sep.
   */
  public void write(DelimiterSettings sep, boolean explicit,
                    StringBuilder buffer) {

    if (!this.isComposite()) {

      if (!this.isOptional() || !this.isEmptyValue()) {
        AbstractEdiDialect.appendPadded((SdeElement) this.definition,
          this.getCurrentValue(), sep, buffer);
      }
    }
    else {

      int mCount = (explicit ? this.getChildCount()
        : this.getTrimmedChildCount());

      for (int i = 0; i < mCount; i++) {
        ElementNode child = this.getChild(i);
        child.appendTo(sep, explicit, buffer);
        if (i < mCount - 1) {
          buffer.append(sep.getRepetitionSeparator());
        }
      }
    }
  }

  /**
   * Reports error 32 when the repetitions exceed the definition's scale, then validates each
   * repetition in turn and ends at index 0 rather than at the index held before the call.
   */
  public void validate(Segment sce, int position, ColumnCallback scb) {

    if (this.definition == null || scb == null)
      return;

    // validate the repeat count.
    if (this.repeatCount > this.definition.getScale()) {

      String message = "Field " + this.getDisplayName() + " has " + this.repeatCount + " repetitions, but schema only allows " + this.definition.getScale() + ".";
      scb.onColumn(32, message, sce.getPosition(), sce.getSegmentName(), "000", "8", "12",
        position, sce.getStartOffset(position), sce.getEndOffset(position));
    }

    for (int i = 0; i < this.repeatCount; i++) {

      this.setRepeatIndex(i);

      if (this.isComposite()) {
        this.validateChildren(sce, position, scb);
      }
      else {
        Segment.validateSimpleElement(sce, scb, (SdeElement) this.definition,
          this.getCurrentValue(), position, 0);
      }
    }

    this.setRepeatIndex(0);
  }

  /**
   * Same checks as validate but against a supplied element; composite repetitions go through
   * getOrCreateCurrentGroup, so a repetition holding only a string value gains a child before
   * validateComposite sees it.
   */
  public void validateAgainst(ColumnSpec element, int position, Segment sce,
                              ColumnCallback scb) {

    if (element == null || scb == null)
      return;

    // validate the repeat count.
    if (this.repeatCount > element.getScale()) {

      String message = "Field " + this.getDisplayName() + " has " + this.repeatCount + " repetitions, but schema only allows " + element.getScale() + ".";
      scb.onColumn(32, message, sce.getPosition(), sce.getSegmentName(), "000", "8", "12",
        position, sce.getStartOffset(position), sce.getEndOffset(position));
    }

    for (int i = 0; i < this.repeatCount; i++) {
      this.setRepeatIndex(i);

      if (element.isPrimaryKind()) {

        Segment.validateComposite(sce, scb, (SequenceParticle)element, position,
          this.getOrCreateCurrentGroup());
      }
      else {
        Segment.validateSimpleElement(sce, scb, (SdeElement)element,
          this.getCurrentValue(), position, 0);
      }
    }
    this.setRepeatIndex(0);
  }

  /**
   * Dispatches the composite definition once per repetition, passing this field with its ordinal
   * and depth; returns without action for simple fields or when the definition or callback is
   * null.
   */
  public void processChildren(int qualifier, String suffix, int section,
                              ColumnCallback scb) {

    if (this.definition == null || scb == null) {
      return;
    }

    if (!this.isComposite()) {
      return;
    }

    SequenceParticle comp = (SequenceParticle) this.definition;
    for (int i = 0; i < this.repeatCount; i++) {
      this.setRepeatIndex(i);
      comp.dispatch(this, qualifier, suffix, section, this.ordinal, this.depth,
        scb);
    }
    this.setRepeatIndex(0);
  }

  /**
   * Returns the existing child at index; otherwise creates one loaded from the particle at index,
   * first filling any gap with loaded placeholder nodes. Example: with 1 child and index 3, nodes
   * for positions 1 and 2 are added before node 3.
   */
  private ElementNode getOrCreateChild(int index) {

    ItemList2 g = this.currentGroup();
    SequenceParticle comp = (SequenceParticle) this.definition;
    int n = g.size();

    ElementNode element = null;
    if (index < n) {
      element = g.get(index);
    }

    if (element == null) {
      element = new ElementNode();
      bindChild(element, comp, index);
      // A null slot inside the list is replaced in place instead of appended.
      if (index < n) {
        g.set(element, index);
      }
      else if (index >= n) {
        for (int i = n; i < index; i++) {
          ElementNode n2 = new ElementNode();
          bindChild(n2, comp, i);
          g.add(n2);
        }
        g.add(element);
      }
      element = g.get(index);
    }
    return element;
  }

  /**
   * With no definition comp is null and the node stays unloaded.
   */
  private void bindChild(ElementNode child, SequenceParticle comp, int index) {
    if (comp != null) {
      ColumnSpec element = comp.particleAt(index);
      child.load(element);
    }
  }

  private void validateChildren(Segment sce, int position, ColumnCallback scb) {

    this.syncGroups();

    if (scb == null)
      return;

    Object state = null;

    // An optional field with no children or an empty first child is skipped entirely, so none of
    // its components are checked.
    if (this.isOptional()) {
      if (this.getChildCount() <= 0) {
        return;
      }
      ElementNode child = this.getChild(0);
      if (child.isEmpty()) {
        return;
      }
    }

    for (int i = 0; i < this.getChildCount(); i++) {
      ElementNode child = this.getChild(i);
      // Children are checked with 1-based positions.
      child.checkSchema(sce, i + 1, scb);
    }

    if (this.definition != null) {

      SequenceParticle schemaRepeatingComposite = (SequenceParticle) this.definition;
      // Only the first missing particle is checked: with 3 particles and 1 child, particle 1 is
      // reported as code 13 when it is required, meaning not isEmpty.
      if (schemaRepeatingComposite.particleCount() > this.getChildCount()) {

        ColumnSpec childDef = schemaRepeatingComposite.particleAt(this
            .getChildCount());
        if (!childDef.isEmpty()) {
          String message = "Component " + childDef.getName() + " is required, but it's missing.";
          String subcode = "1";

          reportError(scb, 13, message, sce, subcode, position, this.ordinal, this.depth);
        }
      }
    }
  }

  /**
   * Sends ordinal and depth in the slots where validate passes the segment's start and end
   * offsets.
   */
  private void reportError(ColumnCallback scb, int errorCode,
                           String message, Segment sce, String subcode, int position,
                           int elementOrdinal, int elementDepth) {

    scb.onColumn(errorCode, message, sce.getPosition(),
      sce.getSegmentName(), "000", "8", subcode, position, elementOrdinal,
      elementDepth);
  }

  /**
   * The first child whose value matches data under sameText decides: true only if that child is
   * non-empty; no match gives false.
   */
  @Override
  public boolean accepts(String data) {

    for (int i = 0; i < this.getChildCount(); i++) {

      ElementNode child = this.getChild(i);
      String code = child.getValue();

      if (StringUtils3.sameText(data, code)) {
        return !child.isEmpty();
      }
    }

    return false;
  }

  /**
   * Copies identity and nil state but only the current repetition: composite children are shared,
   * not copied, and added to the clone's single group through addChild; simple fields copy just
   * the current value.
   */
  @Override
  public Object clone() {

    ElementField newField = new ElementField();

    newField.definition = this.definition;
    newField.name = this.name;
    newField.prefix = this.prefix;
    newField.ordinal = this.ordinal;
    newField.depth = this.depth;
    newField.setNil(this.nil);

    if (this.isComposite()) {
      for (int i = 0; i < this.getChildCount(); i++) {
        newField.addChild(this.getChild(i));
      }
    }
    else {
      newField.setCurrentValue(this.getCurrentValue());
    }

    return newField;
  }

}
