package JalraTor;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Schema importer for EDI. Reads a SEF schema into an
 * internal structure.
 */
public class SchemaParser2 extends ElementBase {
    /**
     * Empty list to avoid repeated construction
     */
    private static Vector emptyList = new Vector();
    /**
     * These cursors hold the context for code list matching and change as the tree is walked, so
     * the builders must run one after another.
     */
    private SchemaDefinition currentSchema = null;    // referenced from elements to get code values
    private ParseCursor currentSegment = null; // referenced from elements to get code values
    private ElementRef currentElement = null;   // referenced from elements to get code values

    /**
     * Parse SEF file.
     */
    public DataModel[] parse(String schemaFile) throws ProtocolException {
        SefDocument sef = null;
        try {
            sef = new SefParser().parseFile(schemaFile);
        } catch (IOException e) {
            throw new ProtocolException(e);
        }
        return buildSchemas(sef);
    }

    /**
     * Parse SEF stream.
     */
    public DataModel[] parse(InputStream sefLoader) throws ProtocolException {
        SefDocument sef = null;
        try {
            sef = new SefParser().parseStream(sefLoader);
        } catch (IOException e) {
            throw new ProtocolException(e);
        }
        return buildSchemas(sef);
    }

    public DataModel[] buildSchemas(SefDocument sef)
            throws ProtocolException {
        Hashtable schemas = sef.getSchemas();

        // One result slot for each schema in the document.
        DataModel[] result = new DataModel[MapUtil.size(schemas)];

        // Names are cleared here and again for each schema, so names only need to be unique within
        // one schema.
        usedNames.clear();
        int k = 0;
        for (EnumerationIterator iter = MapUtil.keys(schemas); iter.hasNext();) {
            SchemaDefinition nextObj = (SchemaDefinition) MapUtil.get(schemas, (String) iter.next());
            result[k++] = buildSchema(nextObj, sef);
        }

        // if we’ve found nothing, treat it as an invalid SEF file.
        if (result.length == 0) {
            throw new ProtocolException(1044, "Error while reading schema file.");
        }
        return result;
    }

    /**
     * Translate the schema.
     * @return The translated schema
     */
    private DataModel buildSchema(SchemaDefinition schema, SefDocument sef) {
        usedNames.clear();
        currentSchema = schema;

        DataModel result = new DataModel();
        result.setSpecName(standardName(sef.getStandard()));
        result.setDocType(schema.getName());
        result.setVersion(sef.getVersion());
        // The model name joins version, schema name and standard, e.g. "4010_850_X12".
        result.setName(result.getVersion() + "_" + result.getDocType() + "_" + result.getSpecName());

        Vector children = schema.getChildren();
        for (int i = 0; i < children.size(); i++) {
            Object nextObj = children.get(i);
            if (nextObj instanceof EntryList) {
                result.addChild(buildGroup((EntryList) nextObj, sef));
            } else if (nextObj instanceof ParseCursor) {
                result.addChild(buildSegment((ParseCursor) nextObj, sef));
            }
        }
        return result;
    }

    /**
     * Translate a group.
     */
    private SchemaNode2 buildGroup(EntryList group, SefDocument sef) {
        LoopSegment result = new LoopSegment();
        result.setMaxOccurs(group.getMaxOccurs());
        // Starts at 1; the first member below replaces it with its own minimum.
        result.setMinOccurs(1); // group members will overwrite if appropriate

        Vector children = group.getItems();
        for (int i = 0; i < children.size(); i++) {
            Object nextObj = children.get(i);
            if (nextObj instanceof EntryList) {
                result.addChild(buildGroup((EntryList) nextObj, sef));
            } else if (nextObj instanceof ParseCursor) {
                result.addChild(buildSegment((ParseCursor) nextObj, sef));
            }

            // first element of the group has min/max for the group
            if (i == 0) {
                SchemaNode2 member =
                        result.getChild(result.getChildCount() - 1);
                result.setMinOccurs(member.getMinOccurs());
                result.setIndex(member.getIndex());
                result.setMarked(member.isMarked());
            }
        }

        // The name is chosen after the children are built, so the children's names are reserved
        // first.
        result.setName(EdiUtils.uniqueName(usedNames, result.getTagName() + "Loop", true));

        return result;
    }

    /**
     * Translate a segment.
     */
    private SchemaNode2 buildSegment(ParseCursor segRef, SefDocument sef) {
        currentSegment = segRef;
        Segment2 result = new Segment2();
        result.setTag(segRef.getTag());
        result.setName(EdiUtils.uniqueName(usedNames,
                segRef.getTag(), false));

        // find the prototype segment definition
        RequestData prototype = sef.getSegment(segRef.getTag());
        if (prototype == null) {
            throw EdiUtils.error(
                    "Could not find segment " + segRef.getTag());
        }

        result.setMinOccurs(isMandatory(segRef, prototype) ? 1 : 0);
        result.setMaxOccurs(segRef.getMaxOccurs());
        result.setMarked(isTerminator(segRef));
        result.setIndex(segRef.getIndex());
        // Selects which structure list applies; with no valid index the list is empty and no usage
        // overrides happen.
        Vector structure = selectList(prototype.getWarnings(), segRef.getStructureIndex());

        // process the fields.
        Vector elements = prototype.getParameters();
        for (int i = 0; i < elements.size(); i++) {
            ElementRef elemRef = (ElementRef) elements.get(i);

            // Each field is either a simple element or, when no element
            // definition exists for it, a composite.
            ElementDef elem = sef.getElement(elemRef.getId());
            ColumnSpec field = null;

            // A missing element definition means the id names a composite; buildComposite throws
            // if that also fails.
            if (elem == null) {
                field = buildComposite(elemRef, sef);
            } else {
                field = buildElement(EdiUtils.memberName(result.getTagName(),
                        i + 1), elem, elemRef, sef);
            }

            // override usage based on the segment structure definition
            applyUsage(field, elemRef, structure, i, sef);
            result.addField(field);
        }

        // Now, the conditional rules.
        Vector rules = prototype.getColumns();
        for (int i = 0; i < rules.size(); i++) {
            RuleDef rule = (RuleDef) rules.get(i);
            result.addRule(buildSection(rule, sef, result.getTagName()));
        }

        return result;
    }

    /**
     * Adjust a column based on the usage information.
     */
    private void applyUsage(ColumnSpec field,
                            ElementRef usage, Vector structure, int fx, SefDocument sef) {
        // Positions beyond the structure list keep the values from the prototype.
        if (fx >= structure.size()) {
            return;
        }
        UsageSpec spec = (UsageSpec) structure.get(fx);

        // Override the data directive, if necessary
        if (spec.getDirective() == '#' || spec.getDirective() == '-') {
            field.setSize(0);
        }
        if (spec.getDirective() == '@') {
            field.setSize(1);
        }

        // Override mandatory in context, if necessary
        if (spec.getRequirement() == 'M') {
            field.setSize(1);
        }

        // 'C' and 'X' clear the mandatory flag
        if (spec.getRequirement() == 'C' || spec.getRequirement() == 'X') {
            field.setSize(0);
        }

        if (field.getKind() == 1) {
            SdeElement le = (SdeElement) field;
            // override the element level
            if (spec.getMinLength() != -2) {
                le.setMinLength(spec.getMinLength());
            }
            if (spec.getMaxLength() != -2) {
                le.setMaxLength(spec.getMaxLength());
            }
            if (spec.getScale() != -2) {
                le.setScale(spec.getScale());
            }
        } else // composite
        {
            SequenceParticle pe = (SequenceParticle) field;
            // A composite index of 0 or less means no composite structure is selected.
            if (spec.getCompositeIndex() > 0) {
                applyCompositeUsage(pe, usage, spec.getCompositeIndex(), sef);
            }
        }
    }

    private void applyCompositeUsage(SequenceParticle cpr,
                                     ElementRef use, int comPos, SefDocument sef) {
        // Composite members are passed a null usage, which stops nesting at one level.
        if (use == null) {
            return;
        }
        CompositeDef def = sef.getComposite(use.getId());
        Vector structure = selectList(def.getStrings(), comPos);
        if (structure == null) {
            return;
        }

        // now, apply for each element.
        for (int i = 0; i < cpr.particleCount(); i++) {
            applyUsage((SdeElement) cpr.particleAt(i),
                    null, structure, i, sef);
        }
    }

    /**
     * Process all code value tables for the element. The lists are
     * matched on the schema name, the segment name and position, and
     * the element and component positions.
     * @param elem Schema field built from the segment structure
     * @param use Corresponding field in the underlying prototype
     * @param valid List of possible codes
     */
    private void applyCodeList(SdeElement elem,
                               ElementRef use, CodeList valid) {
        Vector lists = valid.getQualifiedLists();
        if (lists.size() == 0) {
            return;
        }

        final String schemaName = (currentSchema == null) ? "" : currentSchema.getName();
        final String segName = (currentSegment == null) ? "" : currentSegment.getTag();
        // Without a current segment, matching uses an empty name and position 0.
        final int segPos = (currentSegment == null) ? 0 : currentSegment.getColumn();

        for (int j = 0; j < lists.size(); j++) {
            ColumnSet3 clst = (ColumnSet3) lists.get(j);
            int elemPos = use.getOrdinal();
            int comPos = 0;
            // Inside a composite, the element position comes from the composite and the member's
            // ordinal becomes the component position.
            if (currentElement != null) {
                elemPos = currentElement.getOrdinal();
                comPos = use.getOrdinal();
            }
            //if the list qualifies, take it.
            if (clst.hasMatch(schemaName, segName, segPos,
                    elemPos, comPos)) {
                elem.setValues(clst.getResolvedNames());
                break;
            }
        }
    }

    /**
     * Explode a selection list string value into the corresponding vector.
     * @param lists Possible selections for member
     * @param pos Member number (1-based, so zero is possible)
     * @return A vector of values
     */
    private Vector selectList(Vector lists, int pos) {
        // pos is 1-based, so pos 0 or anything beyond the list returns the shared empty list,
        // which callers must not change.
        if (pos > 0 && lists.size() >= pos) {
            String list = (String) lists.get(pos - 1);
            if (list != null && list.length() > 0) {
                return UsageSpecs.parse(list);
            }
        }
        return emptyList;
    }

    /**
     * Build a conditional rule section. If applying to EFACT messages, trim
     * the qualifiers off all subject names.
     */
    private ContainerRule buildSection(RuleDef sect,
                                        SefDocument sef, String group) {
        ContainerRule rule = new ContainerRule();
        rule.setType(normalizeLevel(sect.getType()));

        for (int i = 0; i < sect.getSubjectCount(); i++) {
            String tag = sect.getSubject(i);

            // the EFACT definitions have qualifiers after the segment tag.
            if (sef.getStandard() == 1) {
                // Keeps only the first two characters of the subject tag, removing the qualifiers
                // that follow the segment tag in EFACT; a tag shorter than two characters throws.
                tag = tag.substring(0, 2);
            }
            rule.addSubject(EdiUtils.memberName(group,
                    EdiUtils.toPosition(tag)));
        }
        return rule;
    }

    /**
     * Map the rule type to a condition type; other values give 0.
     */
    private int normalizeLevel(int level) {
        switch (level) {
            case 1:
                return 1;
            case 2:
                return 2;
            case 3:
                return 3;
            case 4:
                return 4;
            case 5:
                return 5;
            case 6:
                return 6;
            case 7:
                return 7;
            default:
                return 0;
        }
    }

    /**
     * Build a simple data element.
     */
    private ColumnSpec buildElement(
            String name, ElementDef elem, ElementRef ref, SefDocument sef) {
        SdeElement result = new SdeElement();

        result.setName(name);
        result.setType(EdiUtils.dataType(
                elem.getTypeCode()));
        // A negative length on the reference means it is unset and the element definition's length
        // is used.
        if (ref.getMinLength() >= 0) {
            result.setMinLength(ref.getMinLength());
        } else {
            result.setMinLength(elem.getMinLength());
        }
        if (ref.getMaxLength() >= 0) {
            result.setMaxLength(ref.getMaxLength());
        } else {
            result.setMaxLength(elem.getMaxLength());
        }
        result.setScale(ref.getScale());
        result.setSize(isMandatory(ref, elem) ? 1 : 0);

        // code values, refined by any qualified code lists
        CodeList valid = sef.getCodeList(ref.getId());
        if (valid != null) {
            result.setValues(valid.getValues());
            applyCodeList(result, ref, valid);
        }
        return result;
    }

    /**
     * Build a composite field.
     */
    private ColumnSpec buildComposite(ElementRef ref, SefDocument sef) {
        // Set while the composite's members are built so code lists see the composite's position,
        // and cleared at the end; an exception in between leaves it set.
        currentElement = ref;

        CompositeDef def = sef.getComposite(ref.getId());
        if (def == null) {
            throw EdiUtils.error(
                    "Could not find composite " + ref.getId());
        }
        SequenceParticle cmp = new SequenceParticle();
        cmp.setName(ref.getId());
        cmp.setScale(ref.getScale());
        cmp.setSize(isMandatory(ref, def) ? 1 : 0);

        // bind the elements themselves.
        Vector elements = def.getObjects();
        for (int i = 0; i < elements.size(); i++) {
            ElementRef ele = (ElementRef) elements.get(i);
            SdeElement subField = (SdeElement) buildElement(
                    EdiUtils.memberName(cmp.getName(), i + 1),
                    sef.getElement(ele.getId()), ele, sef);
            cmp.addParticle(subField);
        }

        // bind any validation rules.
        Vector rules = def.getKeys();
        for (int i = 0; i < rules.size(); i++) {
            RuleDef rule = (RuleDef) rules.get(i);
            cmp.addHandler(buildSection(rule, sef, ref.getId()));
        }
        currentElement = null;
        return cmp;
    }

    private String standardName(int id) {
        switch (id) {
            case 1:
                return "EFACT";
            case 3:
                return "TRADACOMS";
            case 0:
                return "X12";
            default:
                return "Unknown";
        }
    }

    private static boolean isTerminator(ParseCursor segRef) {
        // Position 46 marks the segment as a terminator.
        if (segRef.getPosition() == 46) {
            return true;
        }
        return false;
    }

    /**
     * Is the segment mandatory in its context?
     */
    public static boolean isMandatory(ParseCursor segRef, RequestData def) {
        int usg = segRef.getPosition();
        char quote = segRef.getQuote();
        return isMandatoryUsage(usg, quote);
    }

    /**
     * Is the simple element mandatory in its context?
     */
    public static boolean isMandatory(ElementRef elRef, ElementDef element) {
        int usg = elRef.getUsage();
        char quote = elRef.getQualifier();
        return isMandatoryUsage(usg, quote);
    }

    /**
     * Is the composite mandatory in its context?
     */
    public static boolean isMandatory(ElementRef elRef, CompositeDef element) {
        int usg = elRef.getUsage();
        char quote = elRef.getQualifier();
        return isMandatoryUsage(usg, quote);
    }

    public static boolean isMandatoryUsage(int usage, char qual) {
        switch (usage) {
            // For usage 0, the qualifier decides: only 'M' is mandatory, and a missing qualifier
            // counts as 'O'.
            case 0:
                if (qual == '\000') {
                    qual = 'O';    // absence of qualifier
                }
                if (qual == 'M') {
                    return true;
                }
                return false; // default optional

            // Usage 33 is always mandatory, whatever the qualifier.
            case 33:
                return true;
            default:  // ignore other values
                return false;
        }
    }

    private Hashtable usedNames = new Hashtable();
}
