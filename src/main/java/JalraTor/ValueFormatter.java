/*
 * Runs a chain of FormatStep objects: the first step builds a value from the request context, and
 * each later step transforms the previous result. In item mode the first step formats a row; in
 * value mode it formats a named value. apply walks the same chain to prepare each step, using
 * static text instead of evaluating.
 */
package JalraTor;

import java.util.Vector;

class ValueFormatter
{
	static final int MODE_ITEM = 0;
	static final int MODE_VALUE = 1;
	
	int mode = MODE_ITEM;
	FormatterParser valueExpr;
	FormatterParser nameExpr;
	Vector steps = new Vector();
	
	public String format(RequestContext ns, XmlNode node) throws ConnectorException {
		String ret = "";
		
		// With no steps, the result stays the empty string.
		for (int c = 0; c < steps.size(); c++) {			
			FormatStep step = (FormatStep) steps.elementAt(c);
			
			if (c == 0) {
				String value = valueExpr == null ? null : valueExpr.evaluate(ns);
			
				if (mode == MODE_ITEM) {
					
					boolean parsed = false;
					boolean isLink = false;
					RowKey row = null;
					
					if (nameExpr == null) {
						parsed = true;
						row = ns.getCurrentItem();
						// A value starting with '@' switches to the "_feeds" item and passes the
						// text after the '@' with 4 instead of 2.
						if (value != null && value.length() > 0 && value.charAt(0) == '@') {
							isLink = true;
							row = ns.findItem("_feeds");
						}
					} else {
						String itemname = nameExpr.evaluate(ns);
						// An item name starting with '_' marks the row as parsed; with no name
						// expression the current item always counts as parsed.
						parsed = itemname.startsWith("_");
						row = ns.findItem(nameExpr.evaluate(ns));

						if (row == null)
							throw new ConfigurationException("rsb:format", "Item " + nameExpr.evaluate(ns) + " specified in the formatter, does not exist.", node);
					}
					
					if (isLink)
						ret = step.formatItem(ns, row, parsed, value.substring(1), 4);
					else
						ret = step.formatItem(ns, row, parsed, value, 2);
				} else if (mode == MODE_VALUE) {
					
					String name = null;
					if (nameExpr != null) name = nameExpr.evaluate(ns);
					
					ret = step.formatNamedValue(ns, name, value);
				}
			} else {
				ret = step.formatValue(ns, ret);
			}
		}

		return ret;
	}

	public void apply(RequestContext ns) throws ConnectorException {
		for (int c = 0; c < steps.size(); c++) {			
			FormatStep step = (FormatStep) steps.elementAt(c);
			
			if (c == 0) {
				if (mode == MODE_ITEM) {
					step.prepare(ns, "");
				} else if (mode == MODE_VALUE) {
					
					String name = null;
					// Preparation uses the expressions' static text, since nothing is evaluated
					// yet.
					if (nameExpr != null) name = nameExpr.getStaticText();
					
					step.prepareNamed(ns, name, valueExpr == null ? null : valueExpr.getStaticText());
				}
			} else {
				step.prepare(ns, "");
			}
		}
	}
}
