/*
 * Applies a regular expression to an attribute value and returns one match or its groups; describe
 * supplies the parameter help markup. formatSingle reads the pattern, optional match index,
 * options and group, compiles the pattern and walks the matches, and extractGroup takes the
 * requested text from the chosen match.
 */
package JalraTor;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegexFunction extends AttributeFormatter2 implements SqlNameMapper {
    public RegexFunction() {
    }

    /**
     * Builds help markup with the formatter's name and signature, a namespace entry, the four
     * inputs and the output.
     */
    @Override
    public String describe() {
        StringBuilder description = new StringBuilder();
        description.append("<rsb:info title='").append("[rss:attr | ").append(StringUtils3.getName(this)).append("(pattern[, index][, option])]").append("' desc='").append("Searches the string represented by the attribute value for an occurrence of the regular expression supplied in the pattern parameter.")
        .append("'>");

        description.append("<ns prefix=").append(String.class.getSimpleName()).append("         name=").append("http://www.formatters.example/formatters/string").append(" />");

        description.append("<input name='" + "pattern" + "' desc='" + "The regular expression pattern to match." + "' required='" + "true" + "' />")
        .append("<input name='" + "index" + "'   desc='" + "The optional numbered index of the match to return. The default is 0." + "' default='" + "0" + "'/>")
        .append("<input name='" + "option" + "'  desc='" + "The optional comma-separated list of regular expression options. Some of the commonly used options are IgnoreCase, Multiline, Singleline, and IgnorePatternWhitespace." + "' default='" + "" + "' />")
        .append("<input name='" + "group" + "'   desc='" + "The named group of the match to return.  Only valid if a name is provided in the regex.  Setting this value to \\'all\\' will return a comma-seperated list of all group matches in the specified index." + "' />");
        description.append("<output").append("                     desc='").append("The result of the regular expression match.").append("'/>");
        description.append("</rsb:info>");
        return description.toString();
    }

    @Override
    public String formatSingle(String value, String[] arguments) throws ConnectorException {
        if (arguments.length < 1) {
            throw new ConnectorException(StringUtils3.getName(this), "You must set at least one parameter.");
        } else if (StringUtils3.isNullOrEmpty(value)) {
            return value;
        } else if (StringUtils3.isNullOrEmpty(arguments[0])) {
            return "";
        } else {
            // Without an index argument index stays -1, and a non-numeric one parses to 0; both
            // return the first match. For "a1b2c3" with pattern \d, index 1 returns "2", and index
            // 5 returns "".
            int index = -1;
            if (arguments.length > 1) {
                index = StringUtils3.parseInt(arguments[1], 0);
            }

            int options = 0;
            if (arguments.length > 2) {
                // Options are matched by substring in the lowercased list, so
                // "IgnoreCase,Multiline" sets CASE_INSENSITIVE (2) and MULTILINE (8) for a total
                // of 10, and unknown names are ignored.
                String opts = arguments[2].toLowerCase();
                // Singleline sets the Pattern DOTALL flag.
                if (opts.indexOf("singleline") >= 0) {
                    options |= Pattern.DOTALL;
                }

                if (opts.indexOf("multiline") >= 0) {
                    options |= 8;
                }

                if (opts.indexOf("ignorecase") >= 0) {
                    options |= 2;
                }

                // IgnorePatternWhitespace maps to Pattern.COMMENTS, whose value is 4.
                if (opts.indexOf("ignorepatternwhitespace") >= 0) {
                    options |= 4;
                }
            }

            String group = null;
            if (arguments.length > 3) {
                group = arguments[3];
            }

            Pattern p;
            if (options == 0) {
                p = Pattern.compile(arguments[0]);
            } else {
                p = Pattern.compile(arguments[0], options);
            }

            Matcher m = p.matcher(value);
            if (index < 0) {
                return m.find() ? this.extractGroup(m, group) : "";
            } else {
                int i = 0;
                while (m.find()) {
                    if (i == index) {
                        return this.extractGroup(m, group);
                    }

                    ++i;
                }

                return "";
            }
        }
    }

    /**
     * An empty group returns the whole match. "all" in any case joins groups 0 through groupCount
     * with commas, so (\d)(\w) on "1a" gives "1a,1,a". A numeric group returns that group, and any
     * other name throws because named groups are not supported here.
     */
    private String extractGroup(Matcher m, String group) throws ConnectorException {
        String result = "";
        if (StringUtils3.isNullOrEmpty(group)) {
            result = m.group();
        } else if (StringUtils3.equalsIgnoreCase(group, "all")) {
            int max = m.groupCount() + 1;
            StringBuilder sb = new StringBuilder();

            for(int i = 0; i < max; ++i) {
                sb.append(m.group(i));
                if (i < max - 1) {
                    sb.append(',');
                }
            }

            result = sb.toString();
        } else {
            if (!StringUtils3.isNumeric(group)) {
                throw new ConnectorException(StringUtils3.getName(this), "Do not support named group on this platform.");
            }

            // With (\d)(\w) on "1a", group "2" returns "a".
            result = m.group(StringUtils3.parseInt(group, 0));
        }

        return result;
    }
}
