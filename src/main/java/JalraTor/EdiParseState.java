/*
 * Tracks one level of nesting while a stream of named tokens is walked, and turns tagged tokens
 * into Segment, ElementField and ElementNode objects for interchange, functional group,
 * transaction set and segment levels. For each token, the caller calls advance to get a child
 * state, then fills in that child's text, and calls finish when the token closes. advance picks
 * the child's numeric state from the parent's state, the token name and the tag names in the
 * X12JsonParser config. finish pushes the collected segment, element, composite, value or
 * delimiter settings up to the parent or grandparent, then returns the parent. Finished states go
 * into a pool held by the root and are handed out again by advance, so the root must be set up
 * with init first.
 */
package JalraTor;

import java.util.Vector;

class EdiParseState {

    /**
     * Numeric step of the walk: advance picks a child's value from its parent's value, and finish
     * switches on it. 0 is the value after reset and finish has no case for it, so a state left at
     * 0 only hands control back to its parent.
     */
    private int state = 0;
    /**
     * State whose advance created this one; finish writes results into it (or into its parent) and
     * returns it.
     */
    private EdiParseState parent = null;
    /**
     * Shared root whose pool holds recycled states; advance copies it into every child.
     */
    private EdiParseState root = null;
    /**
     * Segment being built at this level; finishing children add elements to it or set its name.
     */
    private Segment path = null;
    /**
     * Element being filled at this level; value, group and composite children write into it.
     */
    private ElementField element = null;
    /**
     * Composite built in state 26; a value child sets its value before the composite is added to
     * the parent's element.
     */
    private ElementNode composite = null;

    // Recycled states, shared through the root state.
    private Vector pool = null;
    /**
     * Supplies the tag names and the segment index that decide which state a token name maps to;
     * copied from parent to child.
     */
    private X12JsonParser config = null;

    public String name = "";
    /**
     * Text the caller gathered for this token; finish reads it as a segment name, element value or
     * control string.
     */
    public String text = "";
    /**
     * Set by finishing children to the Segment produced under this state.
     */
    public Segment result = null;
    /**
     * Delimiter settings, set when a control child (state 4) finishes.
     */
    public DelimiterSettings separators = null;

    /**
     * takeFromPool and recycle go through root.pool, so init must have run on the state passed as
     * root_ before any advance beneath it; this also gives that state a fresh, empty pool.
     */
    public void init(final EdiParseState root_, final X12JsonParser pcfg) {
        this.root = root_;
        this.pool = new Vector();
        this.config = pcfg;
    }

    /**
     * Clears every per-token field, so a pooled state starts again at state 0 with no name, text
     * or objects. parent, root and config are kept, which lets finish return this.parent after
     * recycling.
     */
    private EdiParseState reset() {
        this.state = 0;
        this.path = null;
        this.element = null;
        this.composite = null;
        this.name = "";
        this.text = "";
        this.result = null;
        this.separators = null;
        return this;
    }

    /**
     * Pops the most recently recycled state from the end of the root's pool, or returns null when
     * the pool is empty so that advance builds a new one.
     */
    private EdiParseState takeFromPool() {
        if (this.root.pool.size() > 0) {
            final int endpos = this.root.pool.size() - 1;
            final EdiParseState result = (EdiParseState) this.root.pool.elementAt(endpos);
            this.root.pool.removeElementAt(endpos);
            return result;
        } else {
            return null;
        }
    }

    private void recycle(final EdiParseState state) {
        this.root.pool.addElement(state.reset());
    }

    // Creates the child state for a token, choosing its state from the current one.
    public EdiParseState advance(final String tokenName) {
        // A pooled state has already been reset to state 0; a new one starts there too, so any
        // token that matches no branch leaves the child at 0.
        EdiParseState rval = this.takeFromPool();
        if (rval == null) {
            rval = new EdiParseState();
        }
        rval.name = tokenName;
        rval.root = this.root;
        rval.parent = this;
        rval.config = this.config;
        switch (this.state) {
            // The first token under a fresh state always opens state 1, where the top-level tags
            // are recognised.
            case 0: {
                rval.state = 1;
                break;
            }
            // Under an element (5, 10, 15, 20): the type tag marks a composite (24), the value tag
            // a plain value (23), and an empty name a repeated group item (29).
            case 5:
            case 10:
            case 15:
            case 20: {
                if (tokenName.equals(this.config.typeTag)) {
                    rval.state = 24;
                    break;
                }
                if (tokenName.equals(this.config.valueTag)) {
                    rval.state = 23;
                    break;
                }
                if (tokenName.equals(this.config.skipTag)) {
                    break;
                }
                if (tokenName.equals("")) {
                    rval.state = 29;
                }
                break;
            }
            // Top level: the header, functional group, transaction set and segments tags each open
            // their own state. A name the segment index reports as an interchange segment opens
            // state 28 with a new segment named "/Interchange".
            case 1: {
                if (tokenName.equals(this.config.headerTag)) {
                    rval.state = 2;
                    rval.path = new Segment();
                    break;
                }
                if (tokenName.equals(this.config.functionalGroupTag)) {
                    rval.state = 6;
                    break;
                }
                if (tokenName.equals(this.config.transactionSetTag)) {
                    rval.state = 11;
                    break;
                }
                if (tokenName.equals(this.config.segmentsTag)) {
                    rval.state = 16;
                    break;
                }
                if (this.config.getSegmentIndex().isInterchangeSegment(tokenName)) {
                    rval.state = 28;
                    rval.path = new Segment();
                    rval.path.setSegmentName("/Interchange");
                    break;
                }
                break;
            }
            // Inside an interchange header, type and control tags get their own states, and any
            // other name becomes a named element field (state 5).
            case 2: {
                if (tokenName.equals(this.config.typeTag)) {
                    rval.state = 3;
                    break;
                }
                if (tokenName.equals(this.config.controlTag)) {
                    rval.state = 4;
                    break;
                }
                rval.state = 5;
                (rval.element = new ElementField()).setName(tokenName);
                break;
            }
            // Only an empty-named child moves a functional group on to state 7; cases 11, 16 and
            // 22 follow the same rule.
            case 6: {
                if (tokenName.length() == 0) {
                    rval.state = 7;
                    break;
                }
                break;
            }
            case 7: {
                if (tokenName.equals(this.config.headerTag)) {
                    rval.state = 8;
                    rval.path = new Segment();
                    break;
                }
                if (tokenName.equals(this.config.transactionSetTag)) {
                    rval.state = 11;
                    break;
                }
                if (this.config.getSegmentIndex().isFunctionalGroupSegment(tokenName)) {
                    rval.state = 28;
                    rval.path = new Segment();
                    rval.path.setSegmentName("/FunctionalGroup");
                    break;
                }
                break;
            }
            case 8: {
                if (tokenName.equals(this.config.typeTag)) {
                    rval.state = 9;
                    break;
                }
                rval.state = 10;
                (rval.element = new ElementField()).setName(tokenName);
                break;
            }
            case 11: {
                if (tokenName.length() == 0) {
                    rval.state = 12;
                    break;
                }
                break;
            }
            case 12: {
                if (tokenName.equals(this.config.headerTag)) {
                    rval.state = 13;
                    rval.path = new Segment();
                    break;
                }
                if (tokenName.equals(this.config.segmentsTag)) {
                    rval.state = 16;
                    break;
                }
                if (this.config.getSegmentIndex().isTransactionSetSegment(tokenName)) {
                    rval.state = 28;
                    rval.path = new Segment();
                    rval.path.setSegmentName("/TransactionSet");
                    break;
                }
                break;
            }
            case 13: {
                if (tokenName.equals(this.config.typeTag)) {
                    rval.state = 14;
                    break;
                }
                rval.state = 15;
                (rval.element = new ElementField()).setName(tokenName);
                break;
            }
            // In a segments list, or under a parent that a "Loop" type moved to 21 and then 22,
            // each empty-named item starts a new segment at state 17.
            case 16:
            case 22: {
                if (tokenName.length() == 0) {
                    rval.state = 17;
                    rval.path = new Segment();
                    break;
                }
                break;
            }
            // Inside a segment (17) or a standalone envelope segment (28), type, name and skip
            // tags are handled. Any other name becomes an unnamed element field (state 20).
            case 17:
            case 28: {
                if (tokenName.equals(this.config.typeTag)) {
                    rval.state = 18;
                    break;
                }
                if (tokenName.equals(this.config.skipTag)) {
                    break;
                }
                if (tokenName.equals(this.config.nameTag)) {
                    rval.state = 19;
                    break;
                }
                rval.state = 20;
                rval.element = new ElementField();
                break;
            }
            // State 21 is set only by finish on a "Loop" type child, so the next token under it
            // moves to 22 and its items become segments.
            case 21: {
                rval.state = 22;
                break;
            }
            // State 25 comes from finishing a type child (24); each name under it that is not the
            // skip tag becomes a named composite node.
            case 25: {
                if (tokenName.equals(this.config.skipTag)) {
                    break;
                }
                (rval.composite = new ElementNode()).setName(tokenName);
                rval.state = 26;
                break;
            }
            case 26: {
                if (tokenName.equals(this.config.valueTag)) {
                    rval.state = 27;
                    break;
                }
                break;
            }
            // Group item under an element: the type and value tags map to 31 and 30, which write
            // to the element two levels up.
            case 29: {
                if (tokenName.equals(this.config.typeTag)) {
                    rval.state = 31;
                    break;
                }
                if (tokenName.equals(this.config.valueTag)) {
                    rval.state = 30;
                    break;
                }
                if (tokenName.equals(this.config.skipTag)) {
                    break;
                }
                break;
            }
        }
        return rval;
    }

    // Applies this state's collected data to its parent, recycles it and returns the parent.
    public EdiParseState finish() {
        switch (this.state) {
            // Levels 1, 7 and 12 give the parent a default envelope segment only when no child has
            // set one, so a header or standalone segment that finished earlier wins.
            case 1: {
                if (this.parent.result == null) {
                    this.parent.result = this.createInterchange();
                    break;
                }
                break;
            }
            case 7: {
                if (this.parent.result == null) {
                    this.parent.result = this.createFunctionalGroup();
                    break;
                }
                break;
            }
            case 12: {
                if (this.parent.result == null) {
                    this.parent.result = this.createTransactionSet();
                    break;
                }
                break;
            }
            // The element is added to the enclosing segment. When getExtraRepeats returns more
            // than 1, for example 2, removeGroup runs first; at 0 or 1 the element is added as it
            // is.
            case 5:
            case 10:
            case 15:
            case 20:
            case 25: {
                if (this.element.getExtraRepeats() > 1) {
                    this.element.removeGroup();
                }
                this.parent.path.addElement(this.element);
                break;
            }
            // A finished header or segment hands its built path to the parent as the result.
            case 8:
            case 13:
            case 17: {
                this.parent.result = this.path;
                break;
            }
            // Type children of headers name the parent's segment with the collected text.
            case 3: {
                this.logEvent("Interchange");
                this.parent.path.setSegmentName(this.text);
                break;
            }
            case 9: {
                this.logEvent("FunctionalGroup");
                this.parent.path.setSegmentName(this.text);
                break;
            }
            case 14: {
                this.logEvent("TransactionSet");
                this.parent.path.setSegmentName(this.text);
                break;
            }
            // A type text of exactly "Loop" drops the parent's segment and moves the parent to
            // state 21, so the parent's later children are read as a list of segments.
            case 18: {
                if (this.text.equals("Loop")) {
                    this.parent.path = null;
                    this.parent.state = 21;
                    break;
                }
                this.logEvent("Segment");
                break;
            }
            case 19: {
                this.parent.path.setSegmentName(this.text);
                break;
            }
            case 2: {
                this.parent.result = this.path;
                break;
            }
            // A standalone envelope segment reports two levels up. When its state-1, 7 or 12
            // parent then finishes, that result is already set, so no default is created.
            case 28: {
                this.parent.parent.result = this.path;
                break;
            }
            // The control text is prefixed with "UNA" and parsed only when the joined line reaches
            // 8 characters, which means the text has at least 5; with shorter text the parent's
            // separators stay null.
            case 4: {
                final String controlLine = "UNA" + this.text;
                if (controlLine.length() >= 8) {
                    final DelimiterSettings settings = new DelimiterSettings();
                    DelimiterParser.parse(controlLine, settings);
                    this.parent.separators = settings;
                    break;
                }
                break;
            }
            case 23: {
                this.parent.element.setCurrentValue(this.text);
                break;
            }
            // Switches the parent to state 25 so the parent's next children are read as composite
            // parts.
            case 24: {
                this.logEvent("Composite");
                this.parent.state = 25;
                break;
            }
            case 26: {
                this.parent.element.addChild(this.composite);
                break;
            }
            case 27: {
                this.parent.composite.setValue(this.text);
                break;
            }
            // Closing a group item adds a group to the parent's element.
            case 29: {
                this.parent.element.addGroup();
                break;
            }
            // Values inside a group item go to the element two levels up, because the group state
            // has no element of its own.
            case 30: {
                this.parent.parent.element.setCurrentValue(this.text);
                break;
            }
            // Moves the element two levels up to state 32. When it finishes, it is added to its
            // segment through case 32, which skips the removeGroup step of the element cases.
            case 31: {
                this.logEvent("Composite");
                this.parent.parent.state = 32;
                break;
            }
            case 32: {
                this.parent.path.addElement(this.element);
                break;
            }
        }
        // Every state is recycled here, including those at 0. The returned parent is still valid
        // because reset keeps parent.
        this.recycle(this);
        return this.parent;
    }

    private void logEvent(final String token) {
    }

    /**
     * Builds an empty default envelope segment for a level that set no result; the two methods
     * below differ only in the name.
     */
    private Segment createTransactionSet() {
        final Segment segment = new Segment();
        segment.setSegmentName("/TransactionSet");
        return segment;
    }

    private Segment createFunctionalGroup() {
        final Segment segment = new Segment();
        segment.setSegmentName("/FunctionalGroup");
        return segment;
    }

    private Segment createInterchange() {
        final Segment segment = new Segment();
        segment.setSegmentName("/Interchange");
        return segment;
    }
}
