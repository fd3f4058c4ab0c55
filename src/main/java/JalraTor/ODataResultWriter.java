/*
 * Serializes result rows as OData JSON for protocol versions 1.0 through 4.0. writeHeader opens
 * the envelope, writeRow appends one entity with its expanded related entities and selected
 * columns, and writeFooter closes the array and adds next-link and count data. All text
 * accumulates in the shared output buffer, which is flushed periodically during rows and once at
 * the footer. A JSONP callback named in the query wraps the whole payload, and a recorded failure
 * makes the footer write nothing.
 */
package JalraTor;

import java.util.Enumeration;
import java.util.Vector;

class ODataResultWriter extends BaseRowWriter {
	/**
	 * Property names for the verbose metadata object that is written only for versions below 3.0.
	 */
	public static String metadataProperty = "__metadata";
	public static String uriProperty = "uri";
	public static String typeProperty = "type";

	/**
	 * Counts entities already written, so writeRow knows when to put a separating comma before the
	 * next one.
	 */
	private int entityCount = 0;
	private String entityIdPrefix = null;
	private String entityUri = null;
	/**
	 * Set by onFailure; writeFooter then returns at once, skipping the closing brackets, the
	 * callback close and the final flush.
	 */
	private boolean errored = false;

	@Override
	public void initialize(RequestContext ctx) throws ConnectorException {
		super.initialize(ctx);
		// For example, namespace "NS" and entityType "Order" give the metadata type "NS.Order";
		// entityUri is serviceRoot directly followed by entitySet.
		this.entityIdPrefix = namespace + "." + entityType;
		this.entityUri = serviceRoot + entitySet;
	}

	@Override
	protected boolean supportsBatch() {
		return true;
	}
	
	@Override
	protected void onFailure(RequestContext requestContext, ConnectorException ex)
			throws ConnectorException {
		super.onFailure(requestContext, ex);
		this.errored = true;
	}
	
	@Override
	protected void writeHeader(RequestContext requestContext, RowKey data) throws ConnectorException {
		String jsonp = callbackName();
		if (!StringUtils3.isEmpty(jsonp)) {
			output.append(jsonp).append("(");
		}

		// Versions 3.0 and above use a flat object with a context or metadata URL and a value
		// array. Version 1.0 nests the array under "d", and other versions below 3.0 nest it under
		// "d" then "results".
		if (version >= 3.0) {
			if (version >= 4.0) {
				output.append("{\"@odata.context\":\"");
			} else {
				output.append("{\"odata.metadata\":\"");
			}
			output.append(serviceRoot).append("$metadata#").append(CoreUtil.escapeName(entitySet)).append("\",");

			// The count value comes from odata:return_count and defaults to 0. Before 4.0 it is
			// written only when inlinecount is allpages. From 4.0 it is written when odata:count
			// is true or return_count is non-empty; for example, 42 gives "@odata.count":42,
			// before the value array.
			String count = "";
			String returnCount = query.getAttribute("odata:return_count", true);
			if (version < 4.0) {
				if (StringUtils3.equalsIgnoreCase(query.getAttribute("odata:inlinecount", true), "allpages")) {
					count = "\"odata.count\":" + (returnCount == null ? "0" : returnCount) + ",";
				}
			} else {
				if (StringUtils3.toBoolean(query.getAttribute("odata:count", true), false)
						|| !StringUtils3.isEmpty(query.getAttribute("odata:return_count", false))) {
					count = "\"@odata.count\":" + (returnCount == null ? "0" : returnCount) + ",";
				}
			}

			if(!StringUtils3.isEmpty(count)) {
				output.append(count);
			}
			output.append("\"value\":[");
		} else {
			if (version == 1.0) {
				output.append("{\r\n");
				output.append("\"d\" : ");
			} else {
				output.append("{\r\n");
				output.append("\"d\" : {\r\n");
				output.append("\"results\": ");
			}
			output.append("[");
		}
	}

	@Override
	protected void writeRow(RequestContext requestContext, RowKey data) throws ConnectorException {
		// rowCount belongs to the base writer; entityCount below counts only the entities emitted
		// by this method.
		this.rowCount++;
		this.prepareRow(data);

		// For a single entity, the row carries its own JSONP prefix and its entity-level context
		// URL (/$entity for 4.0, /@Element for 3.x).
		if (this.singleEntity) {
			String jsonp = callbackName();
			if(!StringUtils3.isEmpty(jsonp)) {
				output.append(jsonp).append("(");
			}
		}

		if (this.entityCount > 0) {
			output.append(", ");
		}
		output.append("{");
		if (this.singleEntity) {
			if (version >= 3.0) {
				if (version >= 4.0) {
					output.append("\"@odata.context\":\"").append(serviceRoot).append("$metadata#")
							.append(CoreUtil.escapeName(entitySet)).append("/$entity\"");
				} else {
					output.append("\"odata.metadata\":\"").append(serviceRoot).append("$metadata#")
							.append(CoreUtil.escapeName(entitySet)).append("/@Element\"");
				}
				writeComma();
			} else {
				// Below 3.0 a single entity is wrapped in "d"; the matching brace is closed near
				// the end of this method.
				output.append("\"d\" : {\r\n");
			}
		}

		// write the entity metadata
		if (version < 3.0) {
			// Passing an empty key makes writeMetadataTo append currentKey to entityUri.
			writeMetadata(this.entityUri, this.entityIdPrefix, "");
		}

		/* Write any related entities */
		RowKey t = requestContext.getCurrentItem();
		// Each 1-based relationship index names an expanded navigation property. Its columns are
		// the current item's attributes whose names start with the property's local name and a
		// colon.
		for (int k = 1; k <= data.getAttributeCount("relationship:name"); k++) {
			String propName = data.getAttributeAt("relationship:name", k);
			String propNameSimple = EdiUtils.localName(propName);
			String table = data.getAttributeAt("relationship:table", k);
			String type = data.getAttributeAt("relationship:type", k);

			Vector columns = t.getAttributeNames(propNameSimple + ":*");
			if (columns.size() > 0) {
				Vector<String> allowed = (Vector)expandedColumns.get(propNameSimple);
				
				// The related row count comes from the "<name>_count" attribute, but it is forced
				// to 1 when CoreUtil.multiplicity returns 1.
				int count = StringUtils3.toInt(data.getAttribute(propNameSimple + "_count"), 0);
				if (CoreUtil.multiplicity(type) == 1) {
					count = 1;
				}
				if (version < 3.0) {
					writeComma();
				}
				output.append("\"").append(propName).append("\": ");
				Boolean empty = true;
				StringBuffer relatedStr = new StringBuffer();
				String[] cols = new String[columns.size()];
				String[] propNames = new String[columns.size()];
				String[] columnTypes = new String[columns.size()];
				// These arrays stay index-aligned with columns. Slots stay null for columns
				// outside the expand selection or without the property prefix, and they are
				// skipped when writing.
				for (int n = 0; n < columns.size(); n++) {
					String fullName = columns.get(n).toString();
					if((null == allowed || allowed.contains(fullName))) {
						if(!fullName.startsWith(propNameSimple + ":")) {
							continue;
						}
						cols[n] = fullName;
						propNames[n] = t.getAttribute(fullName, true);
						// Type lookup example: property "Items" with column "Items:Price" reads
						// the attribute "Items_Price_type".
						columnTypes[n] = t.getAttribute(
								propNameSimple + "_" + fullName.substring(propNameSimple.length() + 1) + "_type");
					}
				}
				for (int n = 0; n < count; n++) {
					relatedStr.append("{");
					if (version < 3.0) {
						// Key attributes are 1-based. A string key is quoted, so abc becomes
						// ('abc'), while a numeric 5 becomes (5).
						String key = data.getAttributeAt(propNameSimple + "_key", n + 1);
						if (!StringUtils3.isEmpty(key)) {
							if (StringUtils3.textEquals(data.getAttributeAt(propNameSimple + "_key_type", n + 1), "string")) {
								key = "'" + key + "'";
							}
							key = "(" + key + ")";
						}
						writeMetadataTo(serviceRoot + table, namespace + "." + table, key, relatedStr);
						appendComma(relatedStr);
					}
					// first becomes true after the first property is written; from then on a comma
					// goes before each property.
					boolean first = false;
					for (int i = 0; i < columns.size(); i++) {
						if (null == cols[i]) {
							continue;
						}
						// The value for related row n is read from "<column>_<n>" with n
						// zero-based, for example "Items:Price_0".
						String colVal = data.getAttribute(cols[i] + "_" + n);
						if (empty && !StringUtils3.isEmpty(colVal)) {
							empty = false;
						}
						if (first) {
							appendComma(relatedStr);
						}
						appendProperty(propNames[i], columnTypes[i], colVal, relatedStr);
						first = true;
					}
					relatedStr.append("}");
					if (n < count - 1) {
						appendComma(relatedStr);
					}
				}
				// If every value in every related row was empty, the built objects are dropped: a
				// multiplicity-0 property becomes [] and any other becomes null.
				if (empty) {
					if (CoreUtil.multiplicity(type) == 0) {
						output.append("[]");
					} else {
						output.append("null");
					}
				} else {
					if (CoreUtil.multiplicity(type) == 0) {
						output.append("[").append(relatedStr).append("]");
					} else {
						output.append(relatedStr);
					}
				}
				// Versions above 2.0 put the separator after the related property, while versions
				// below 3.0 put it before.
				if (version > 2.0) {
					writeComma();
				}
			}
		}

		Enumeration colKeys;
		boolean any = false;
		// With dynamicColumns, every attribute on the row is written under its own name. Otherwise
		// the fixed column list is used, and each column is renamed to its mapped alias.
		if (this.dynamicColumns) {
			colKeys = data.getAttributeNames((String) null, false).elements();
		} else {
			colKeys = this.getColumnNames().elements();
		}
		String key;
		while (colKeys.hasMoreElements()) {
			key = (String) colKeys.nextElement();

			BaseRowWriter.ColumnMapping dti = this.lookupColumn(key);
			String keyName = EdiUtils.localName(dti.alias);
			
			// A non-empty selection without "*" skips columns whose local alias name was not
			// selected.
			if (selectedColumns.size() > 0 && !selectedColumns.containsKey("*")
					&& !selectedColumns.containsKey(keyName)) {
				continue;
			}
			
			Vector<String> vals = data.getValues(key, true);

			// Falls back to the local alias name when the row has no values under the full key.
			if (null == vals) {
				vals = data.getValues(keyName, true);
			}

			// Below 3.0 every property is preceded by a comma, because the metadata object always
			// comes first. From 3.0 only properties after the first one get a comma.
			if (version < 3.0 || any) {
				writeComma();
			}
			any = true;

			String type = dti.type;
			if (!this.dynamicColumns) {
				key = dti.alias;
			}
			// Only the first value of a multi-valued column is written; a missing column is passed
			// as null.
			writeProperty(key, type, (null == vals ? null : vals.elementAt(0)));
		}
		// With no plain column written, a buffer ending in ", " loses those two characters so the
		// object closes cleanly.
		if (!any) {
			this.trimTrailingComma(output);
		}
		if (this.singleEntity && version <= 2.0) {
			output.append("}");
		}
		output.append("}");
		this.pendingRows++;
		// Flushes after every 151 pending rows and restarts the batch count.
		if (this.pendingRows > 150) {
			flushOutput(requestContext);
			this.pendingRows = 0;
		}
		this.entityCount++;
	}

	@Override
	public void writeFooter(RequestContext ctx) throws ConnectorException {
		if(errored) {
			return;
		}

		if (!this.singleEntity) {
			if (version >= 3.0) {
				// From 3.0, an empty next link closes with ]}; otherwise odata.nextLink, or
				// @odata.nextLink from 4.0, follows the value array.
				String next = this.getNextLink(ctx);
				if (StringUtils3.isEmpty(next)) {
					output.append("]}");
				} else {
					output.append("],\r\n");
					if (version >= 4.0) {
						output.append("\"@odata.nextLink\":\"");
					} else {
						output.append("\"odata.nextLink\":\"");
					}
					output.append(next).append("\"\r\n}");
				}
			} else {
				output.append("\r\n]");

				if (version == 1.0) {
					output.append("}");
				} else {
					// Below 3.0 and other than 1.0, the current item's odata:nexturl takes
					// priority over the computed next link. The count from odata:count, or else
					// return_count, is written as a JSON string in __count.
					String next = ctx.getCurrentItem().getAttribute("odata:nexturl");
					if (StringUtils3.isEmpty(next)) {
						next = this.getNextLink(ctx);
					}
					if (!StringUtils3.isEmpty(next)) {
						output.append(",\r\n\"__next\": \"").append(next).append("\"");
					}
					String count = query.getAttribute("odata:count", true);
					if (StringUtils3.isEmpty(count)) {
						count = query.getAttribute("odata:return_count", true);
					}
					if (!StringUtils3.isEmpty(count)) {
						output.append(",\r\n\"__count\": \"").append(count).append("\"");
					}
					output.append("\r\n}\r\n");
					output.append("}");
				}
			}
		}
		// Closes the JSONP wrapper opened by the header or by a single-entity row.
		if(!StringUtils3.isEmpty(callbackName())) {
		output.append(");");
		}
		flushOutput(ctx);
	}
	
	private void writeMetadata(String uri, String type, String keyVal) {
		writeMetadataTo(uri, type, keyVal, output);
	}
	/**
	 * Writes {"uri": ..., "type": ...} into buf. An empty key falls back to currentKey, either
	 * part is left out when its argument is null, and the comma appears only when both are
	 * present.
	 */
	private void writeMetadataTo(String uri, String type, String keyVal, StringBuffer buf) {
		buf.append("\r\n\"").append(metadataProperty).append("\": {\r\n");
		if(null != uri) {
			if(StringUtils3.isEmpty(keyVal)) {
				keyVal = this.currentKey.toString();
			}
			buf
				.append("\"")
				.append(uriProperty)
				.append("\": \"")
				.append(uri)
				.append(keyVal)
				.append("\"");
		}
		if(null != type) {
			if(null != uri) {
				appendComma(buf);
			}
			buf.append("\"")
				.append(typeProperty)
				.append("\": \"")
				.append(type)
				.append("\"\r\n");
		}
		buf.append("}");
	}
	
	private void trimTrailingComma(StringBuffer buf) {
		// Compares the last two characters of the buffer with ", ", ignoring case.
		if(StringUtils3.equalsIgnoreCase(", ", buf.substring(buf.length() - ", ".length()))) {
			buf.delete(buf.length() - ", ".length(), buf.length());
		}
	}

	/**
	 * Strips every character except letters, digits, underscore, dollar and dot, so "cb(1);"
	 * becomes "cb1"; returns null when no callback is set.
	 */
	private String callbackName() throws ConnectorException {
		String jsonp = query.getAttribute("odata:callback", true);
		if (null == jsonp) {
			return null;
		}
		return jsonp.replaceAll("[^A-Za-z0-9_$.]", "");
	}
}
