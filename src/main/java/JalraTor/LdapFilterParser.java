/*
 * Converts an LDAP filter in text form, such as (&(cn=a*)(age>=30)), into its DER encoding through
 * DerWriter. getParsedFilter parses lazily and caches the result. A filter starting with &, | or !
 * is handled by carving out each following balanced parenthesized group as a new parser over the
 * same bytes. Each group's encoding is appended, and the lot is then wrapped in the combining tag;
 * any other filter is a single comparison encoded by parseSimpleItem. Malformed input, including
 * reads past the end, surfaces as ProtocolException 335.
 */
package JalraTor;

import java.io.ByteArrayOutputStream;

class LdapFilterParser {
    private byte[] filterBytes;
    /**
     * Index of the next byte to read; each parser only moves its own cursor forward.
     */
    private int position = 0;
    private DerWriter parsed = null;

    LdapFilterParser(byte[] inFbytes, int inPos) {
        this.filterBytes = inFbytes;
        this.position = inPos;
    }

    /**
     * Skips whitespace (space and bytes 9 to 13) and returns null when the next byte is not an
     * opening parenthesis. Otherwise it moves this cursor past the balanced group and returns a
     * parser starting at that group's '('. A backslash skips the following byte, so escaped
     * parentheses are not counted. For (a=1)(b=2)) the calls yield the groups at 0 and 5, then
     * null at the final ')'.
     */
    private LdapFilterParser parseSubFilter() throws ProtocolException {
        while ((char) this.filterBytes[this.position] == ' ' || (char) this.filterBytes[this.position] >= 9 && (char) this.filterBytes[this.position] <= 13)
            this.position++;
        int braceDepth = 0;
        int inPos = this.position;
        if (this.filterBytes[this.position] != '(')
            return null;
        while (this.position < this.filterBytes.length) {

            switch (this.filterBytes[this.position++]) {
                case '(':
                    braceDepth++;
                    break;
                case ')':
                    braceDepth--;
                    break;
                case '\\':
                    this.position++; // Skip the next character
                    break;
                default:
                    break;
            }

            if (braceDepth == 0) {
                return new LdapFilterParser(this.filterBytes, inPos);
            }
        }

        // Reached when the input ends before the group closes.
        throw new ProtocolException(335, "Error in filter.");
    }

    /**
     * Text before :dn is written under tag 130 and text after :dn: under 129. Without :dn, a
     * single colon splits them the same way, and text with no colon goes under 130 alone; empty
     * parts are left out. For cn:dn:rule with value x, this gives cn as 130, rule as 129, x as 131
     * and a true flag as 132, all wrapped in 169.
     */
    private void encodeExtensibleMatch(DerWriter bew, String matchtype, String matchval) {
        String mr, attr;
        int colonPos = matchtype.indexOf(":dn");
        boolean findDN;
        if (colonPos >= 0) {
            findDN = true;
            mr = matchtype.substring(0, colonPos);
            // "+4" skips ":dn:"; a ":dn" with nothing after it leaves this part empty.
            attr = matchtype.substring(Math.min(colonPos + 4, matchtype.length()));
        } else {
            mr = attr = "";
            colonPos = matchtype.indexOf(":");
            if (colonPos > -1) {
                mr = matchtype.substring(0, colonPos);
                attr = matchtype.substring(colonPos + 1);
            } else {
                mr = matchtype;
            }
            findDN = false;
        }
        if (attr.length() > 0)
            bew.write(ByteUtil.toBytes(attr), 129);
        if (mr.length() > 0)
            bew.write(ByteUtil.toBytes(mr), 130);
        bew.write(ByteUtil.toBytes(matchval), 131);
        bew.addBoolean(findDN, 132);
        // Wrap the whole mess
        bew.wrap(169);
    }

    /**
     * Has no bounds check; running off the end raises ArrayIndexOutOfBoundsException, which the
     * callers convert to ProtocolException.
     */
    private void skipToEquals() {
        while (this.filterBytes[this.position] != '=') {
            this.position++;
        }
    }

    private DerWriter parseSimpleItem() throws ProtocolException {
        int inPos = this.position;
        DerWriter newItem = new DerWriter(), substringsSeq = null;
        int itype = 0;
        try {
            // The byte before '=' picks the comparison. The characters >, < and ~ set a fixed
            // type, and : hands off to extensible matching, while = alone leaves the type at 0 to
            // be settled by the value.
            this.skipToEquals();
            // The character before '=' selects the filter type
            switch (this.filterBytes[this.position - 1]) {
                case '>':
                    itype = 165;
                    break;
                case '<':
                    itype = 166;
                    break;
                case '~':
                    itype = 168;
                    break;
                case ':':
                    // The cursor stays at '=' here, and the value is cut at its first ')' unless
                    // that is its first byte.
                    String attr = ByteUtil.decode(this.filterBytes, inPos, this.position - 1 - inPos);
                    String matchval = ByteUtil.decode(this.filterBytes, this.position + 1, this.filterBytes.length - (this.position + 1));
                    if (matchval.indexOf(")") > 0)
                        matchval = matchval.substring(0, matchval.indexOf(")"));
                    this.encodeExtensibleMatch(newItem, attr, matchval);
                    DerWriter newBew = new DerWriter();
                    newBew.append(newItem);
                    return newBew;
                default:
                    break;
            }
            // For >=, <= and ~=, the operator byte is left out of the attribute. For (age>=30) the
            // token is age, the value 30 is added as a second octet string, and the pair is
            // wrapped in 165.
            int endPos = itype == 0 ? this.position : this.position - 1;
            byte[] token = new byte[endPos - inPos];
            System.arraycopy(this.filterBytes, inPos, token, 0, endPos - inPos);
            newItem.addOctetString(token);
            byte c;
            this.position++;
            ByteArrayOutputStream ms = new ByteArrayOutputStream();
            // The itype states are: 0 for nothing read, 163 for a plain value, 135 for a leading
            // '*' only, 164 for substrings, and 165, 166 or 168 fixed by the operator. For
            // (cn=ab*cd*ef), ab becomes initial, cd any and ef final; for (cn=*), only the
            // attribute is written, under 135.
            while (true) {
                c = this.filterBytes[this.position++];
                if (c == '*') {
                    switch (itype) {
                        case 0: // Asterisk with nothing before it: presence unless more text follows
                            itype = 135;
                            break;
                        case 135: // Another asterisk after a leading one: substring matching
                            itype = 164;
                            break;
                        case 163: // First asterisk after some value: substring search
                            itype = 164;
                            substringsSeq = new DerWriter();
                            substringsSeq.write(ms.toByteArray(), 128);
                            // 0x80 is "initial" substring
                            break;
                        case 164: // Substring search, has multiple asterisks
                            byte[] initial = ms.toByteArray();
                            if (initial.length > 0) {
                                substringsSeq.write(initial, 129);
                                // 0x81 is "any" substring
                            }
                            break;
                        default:
                            throw new ProtocolException(335, "Error in filter.");
                    }
                    // Each '*' closes the current piece, so the buffer restarts empty.
                    ms = new ByteArrayOutputStream();
                    continue;
                }

                if (c == ')') {
                    switch (itype) {
                        case 135: // Presence filter
                            newItem = new DerWriter();
                            newItem.write(token, itype); // 0x87 is presence type
                            return newItem;
                        case 163:
                        case 165:
                        case 166:
                        case 168:
                            newItem.addOctetString(ms.toByteArray());
                            break;
                        case 164: // Substring search - use special format
                            byte[] finalBit = ms.toByteArray();
                            if (finalBit.length > 0) {
                                substringsSeq.write(finalBit, 130);
                                // 0x82 is "final" substring
                            }
                            substringsSeq.wrap(0x30);
                            newItem.append(substringsSeq);
                            break;
                    }
                    // Wraps the attribute and its value or substrings into one element of the
                    // chosen type.
                    newItem.wrap(itype);
                    break;
                }

                // The first ordinary byte decides the kind: an equality value, or substrings with
                // no initial part after a leading '*'.
                switch (itype) {
                    case 0:
                        itype = 163;
                        break;
                    case 135:
                        itype = 164;
                        substringsSeq = new DerWriter();
                        break;
                }
                if (c == '\\') {
                    // Escaping, two hex digits
                    if ((this.filterBytes[this.position] >= '0' && this.filterBytes[this.position] <= '9') || (this.filterBytes[this.position] >= 'A' && this.filterBytes[this.position] <= 'F')
                            || (this.filterBytes[this.position] >= 'a' && this.filterBytes[this.position] <= 'f')) {
                        // Reads the two hex digits as one byte; a backslash before any other byte
                        // takes that byte literally.
                        c = StringUtils.parseHexByte(this.filterBytes, this.position);
                        this.position += 2;
                    } else
                        c = this.filterBytes[this.position++];
                }
                ms.write(c);
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            throw new ProtocolException(335, "Error in filter: " + ProtocolException.describe(e));
        }
        return newItem;
    }

    /**
     * Requires '(' at the cursor. After &, | or !, every following sub-filter is appended until
     * parseSubFilter finds no '(' and returns null. Each sub-parser has a separate cursor, while
     * this one moves past each group.
     */
    private void parseFilterExpression() throws ProtocolException {
        try {
            if (this.filterBytes[this.position++] != '(')
                throw new ProtocolException(335, "Error in filter.");
            this.parsed = new DerWriter();
            int combineSequence;
            switch (this.filterBytes[this.position]) {
                case '&':
                    combineSequence = 160; // 0xA0 is "and" sequence
                    break;
                case '|':
                    combineSequence = 161; // 0xA1 is "or" sequence
                    break;
                case '!':
                    combineSequence = 162; // 0xA2 is "not" sequence
                    break;
                default:
                    this.parsed.append(this.parseSimpleItem());
                    return;
            }
            this.position++;

            LdapFilterParser lfp;
            while ((lfp = this.parseSubFilter()) != null) {
                this.parsed.append(lfp.getParsedFilter());
            }
            this.parsed.wrap(combineSequence);
        } catch (ArrayIndexOutOfBoundsException e) {
            throw new ProtocolException(335, "Error in filter: " + ProtocolException.describe(e));
        }
    }

    /**
     * Parses on the first call only; later calls return the cached encoding.
     */
    DerWriter getParsedFilter() throws ProtocolException {
        if (this.parsed == null) {
            this.parseFilterExpression();
        }
        return this.parsed;
    }
}
