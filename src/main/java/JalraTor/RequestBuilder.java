/*
 * Builds a DataModel schema from an EDI structure definition read by RecordsFileParser. The root
 * segment and its child specs become Segment2 nodes, looping specs get a LoopSegment wrapper, and
 * each segment's table columns become SdeElement fields or SequenceParticle groups. parseQuery
 * drives addSegment, which passes the children to the recursive addLoopSegment. Both of those call
 * addColumns, which in turn calls buildGroup or buildField. Segment and loop names come from
 * EdiUtils.uniqueName against the shared cache, so the names depend on the order in which nodes
 * are built.
 */
package JalraTor;

import java.util.Hashtable;
import java.util.Vector;

class RequestBuilder extends ElementBase {
    /**
     * Shared state passed to every uniqueName call. It lives as long as the builder and is never
     * cleared here, so a second parseQuery on the same instance shares it with the first.
     */
    private Hashtable cache = new Hashtable();

    /**
     * Standard 0 maps to X12 and 1 to EFACT; any other value leaves the standard unset, and the name
     * is still built from it.
     */
    public DataModel parseQuery(String query) throws ProtocolException {
        EdiStructureDefinition definition = RecordsFileParser.parseFile(query);
        DataModel model = new DataModel();
        switch (definition.getStandard()) {
            case 0:
                model.setSpecName("X12");
                break;
            case 1:
                model.setSpecName("EFACT");
                break;
        }
        model.setDocType(definition.getDocType());
        model.setVersion(definition.getVersion());
        // Joins version, message type and standard with underscores, so version 4010, message
        // type 850, standard X12 gives "4010_850_X12".
        model.setName(model.getVersion() + "_" + model.getDocType() + "_" + model.getSpecName());
        // The root segment spec comes first; everything else hangs beside it under the
        // model.
        addSegment(model, definition, definition.getRootSegment());
        return model;
    }

    /**
     * Adds the root segment under parent, then adds each child spec as a sibling under parent
     * rather than under the root. children must hold at least one spec, because the last one is
     * fetched at size minus one and an empty Vector throws there. A tag with no segment table
     * throws before the segment is attached.
     */
    private void addSegment(SchemaNode2 parent, EdiStructureDefinition definition, SegmentSpec segSpec) {
        Segment2 root = new Segment2();
        root.setName(EdiUtils.uniqueName(cache, segSpec.getTag(), false));
        root.setTag(segSpec.getTag());
        root.setMinOccurs(segSpec.getMinOccurs());
        root.setMaxOccurs(segSpec.getMaxOccurs());
        TableDefinition table = definition.getSegmentTable(segSpec.getTag());
        if (table == null) {
            throw EdiUtils.error("Could not find segment " + segSpec.getTag());
        }
        addColumns(root, table);
        parent.addChild(root);
        Vector children = segSpec.getChildren();
        for (int i = 0; i < children.size() - 1; ++i) {
            addLoopSegment(parent, definition, (SegmentSpec)children.get(i));
        }
        addLoopSegment(parent, definition, (SegmentSpec)children.get(children.size() - 1));
    }

    /**
     * Copies the spec's occurrence limits and tag onto a new segment. The children of a spec that
     * is not a loop are never visited.
     */
    private void addLoopSegment(SchemaNode2 parent, EdiStructureDefinition definition, SegmentSpec segSpec) {
        Segment2 segMaster = new Segment2();
        segMaster.setMinOccurs(segSpec.getMinOccurs());
        segMaster.setMaxOccurs(segSpec.getMaxOccurs());
        segMaster.setTag(segSpec.getTag());
        segMaster.setName(EdiUtils.uniqueName(this.cache, segSpec.getTag(), false));
        boolean hasLoop = segSpec.isLoop();
        if (hasLoop) {
            // a looping segment is wrapped in its own loop node and occurs once per iteration
            LoopSegment node = new LoopSegment();
            // The loop node takes the spec's limits, and its name is drawn from the cache after
            // the segment's own name.
            node.setName(EdiUtils.uniqueName(this.cache, segSpec.getTag() + "Loop", true));
            node.setMaxOccurs(segSpec.getMaxOccurs());
            node.setMinOccurs(segSpec.getMinOccurs());
            segMaster.setMinOccurs(1);
            segMaster.setMaxOccurs(1);
            parent.addChild(node);
            // From here on, parent is the loop node, so the segment and its child specs nest
            // inside it.
            parent = node;
        }
        // If the lookup fails, the throw comes after a loop node has already been attached to the
        // original parent.
        TableDefinition table = definition.getSegmentTable(segSpec.getTag());
        if (table == null) {
            throw EdiUtils.error("Could not find segment " + segSpec.getTag());
        }
        addColumns(segMaster, table);
        parent.addChild(segMaster);
        if (hasLoop) {
            Vector children = segSpec.getChildren();
            for (int i = 0; i < children.size(); ++i) {
                addLoopSegment(parent, definition, (SegmentSpec)children.get(i));
            }
        }
    }

    /**
     * Columns named BOTSID (matched by StringUtils3.sameText) are skipped. A column with children
     * becomes a group and any other column a single field, added in table order.
     */
    private void addColumns(Segment2 segment, TableDefinition table) {
        Vector fields = table.getColumns();
        for (int i = 0; i < fields.size(); ++i) {
            GrammarNode elem = (GrammarNode)fields.get(i);
            if (StringUtils3.sameText("BOTSID", elem.getName())) continue;
            ColumnSpec column = elem.hasChildren() ? this.buildGroup(elem) : this.buildField(elem);
            segment.addField(column);
        }
    }

    private SequenceParticle buildGroup(GrammarNode fieldSpec) {
        SequenceParticle group = new SequenceParticle();
        group.setName(this.sanitizeName(fieldSpec.getName()));
        ((ColumnSpec)group).setSize(this.charToFlag(fieldSpec.getQuoteChar()));
        Vector children = fieldSpec.getChildren();
        for (int i = 0; i < children.size(); ++i) {
            // Children are always built as plain fields, so nesting deeper than one level below a
            // group is not represented.
            SdeElement f = this.buildField((GrammarNode)children.get(i));
            // Member names, numbered from 1, replace the sanitized names that buildField set, so
            // the third child becomes memberName(groupName, 3).
            f.setName(EdiUtils.memberName(group.getName(), i + 1));
            group.addParticle(f);
        }
        return group;
    }

    private SdeElement buildField(GrammarNode fieldSpec) {
        SdeElement field = new SdeElement();
        field.setName(this.sanitizeName(fieldSpec.getName()));
        field.setMinOccurs(fieldSpec.getMinOccurs());
        field.setMaxOccurs(fieldSpec.getMaxOccurs());
        // The data type is derived from the spec's text by EdiUtils.dataType.
        field.setType(EdiUtils.dataType(fieldSpec.getText()));
        ((ColumnSpec)field).setSize(this.charToFlag(fieldSpec.getQuoteChar()));
        return field;
    }

    /**
     * Replaces every '#', so "REF#02" becomes "REF_02"; a null name throws.
     */
    private String sanitizeName(String name) {
        return name.replace('#', '_');
    }

    /**
     * 'M' gives 1; any other char, including a lowercase 'm', gives 0.
     */
    private int charToFlag(char ch) {
        if (ch == 'M') {
            return 1;
        }
        return 0;
    }
}
