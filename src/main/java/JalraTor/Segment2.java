/*
 * Models one schema segment: an optional tag, an ordered list of ColumnSpec fields
 * (SequenceParticle groups among them) and a list of ContainerRule checks. The add helpers chain
 * down to addNotedField or addNotedGroup, and a size of 0 marks an entry optional. writeRules
 * passes its arguments to every rule's validate in list order, and getPcaView renders the segment
 * as a "seg" element holding its fields' owners, then its rules.
 */
package JalraTor;

import java.util.Vector;

public class Segment2 extends SchemaNode2 {

    // private data
    private String tag;
    private Vector fields;
    private Vector rules;

    // public methods
    public Segment2() {
        super.reset(1);
        tag = "";
        fields = new Vector();
        rules = new Vector();
    }

    public void reset() {
        super.reset(1);
        tag = "";
        fields.clear();
        rules.clear();
    }

    @Override
    public String getTagName() {
        // An empty tag falls back to the node name, so an untagged segment shows under its name.
        return (tag.length() > 0) ? tag : getName();
    }

    public void setTag(String aTagName) {
        tag = aTagName;
    }

    public int getFieldCount() {
        return fields.size();
    }

    public ColumnSpec getField(int index) {
        // An index past the end gives null; a negative index still reaches Vector.get and throws.
        if (index < fields.size())
            return (ColumnSpec) fields.get(index);
        else
            return null;
    }

    public SequenceParticle getGroupField(int index) {
        // Throws ClassCastException when the field at index is a plain element rather than a
        // group.
        return (SequenceParticle) getField(index);
    }

    public void addField(ColumnSpec aField) {
        fields.add(aField);
    }

    public void addSimpleField(String aName, int aType, int aMinLen, int aMaxLen) {
        addOptionalField(aName, aType, aMinLen, aMaxLen, false);
    }

    public void addOptionalField(String aName, int aType, int aMinLen, int aMaxLen, boolean optional) {
        addNotedField(aName, aType, aMinLen, aMaxLen, optional, "");
    }

    public void addNotedField(String aName, int aType, int aMinLen, int aMaxLen, boolean optional, String aNotes) {
        SdeElement o = new SdeElement();
        o.setName(aName);
        o.setType(aType);
        o.setMinLength(aMinLen);
        o.setMaxLength(aMaxLen);
        ((ColumnSpec) o).setDescription(aNotes);
        // Size holds the minimum occurrence count, as XsdSchemaParser fills it from minOccurs, so
        // 0 makes the field optional.
        if (optional)
            ((ColumnSpec) o).setSize(0);
        addField(o);
    }

    public void addGroup(String aName, boolean optional) {
        addNotedGroup(aName, optional, "");
    }

    public void addNotedGroup(String aName, boolean optional, String aNotes) {
        SequenceParticle o = new SequenceParticle();
        o.setName(aName);
        ((ColumnSpec) o).setDescription(aNotes);
        if (optional)
            ((ColumnSpec) o).setSize(0);
        addField(o);
    }

    public int getTotalLength() {
        // Sums each field's length; an empty segment gives 0.
        int segLen = 0;
        for (int i = 0; i < fields.size(); i++)
            segLen += ((ColumnSpec) (fields.get(i))).getLength();
        return segLen;
    }

    /**
     * Makes the document model this envelope segment's parent, so the segment is read as part of
     * that document.
     */
    public void bindModel(DataModel model) {
        setParent(model);
    }

    public void addRule(ContainerRule newRule) {
        rules.add(newRule);
    }

    public void setRules(Vector newRules) {
        // The given Vector becomes the list itself, so later addRule calls also add to the
        // caller's Vector.
        rules = newRules;
    }

    public void writeRules(RejectAllFilter target, int aParentId, String buffer, int elementOffset, int value, int columnCount, ColumnCallback doc) {
        for (int i = 0; i < rules.size(); i++)
            ((ContainerRule) rules.get(i)).validate(target, aParentId, buffer, elementOffset, value, columnCount, doc);
    }

    @Override
    public XmlElement getPcaView() {
        XmlElement edifactSegment;
        Vector props = new Vector();
        props.add(XmlFactory.createAttribute("tag", getTagName()));
        props.add(XmlFactory.createAttribute("name", getName()));
        props.add(XmlFactory.createAttribute("minOccurs", getMinOccurs()));
        props.add(XmlFactory.createAttribute("maxOccurs", getMaxOccurs()));
        edifactSegment = XmlFactory.createElement("seg", props, "");
        for (int i = 0; i < getFieldCount(); i++)
            edifactSegment.appendChild(getField(i).getOwner());
        for (int i = 0; i < rules.size(); i++)
            edifactSegment.appendChild(((ContainerRule) rules.get(i)).toRelValElement());
        return edifactSegment;
    }
}
