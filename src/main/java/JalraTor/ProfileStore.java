/*
 * Exposes profile values as RowKey attributes backed by the rsbProfile service. Every read sends a
 * get request with this store as the callback, and process rebuilds the local profiles table from
 * the response's profile:-prefixed attributes. Writes send update or delete requests. derive
 * returns a store restricted to a name pattern, which getAttributeNames applies on top of any
 * filter it is given.
 */
package JalraTor;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

class ProfileStore extends RowKey implements ProcessorCallback {
		
		public static String PROFILE_SUFFIX = "_profile";
		public String profileFilter = "*";
		private static final String PROFILE_ID = "rsbProfile";
		
		private RequestContext connection = null;
		private Transformer profileValues = null;
		private Hashtable profiles = new Hashtable();
		
		public ProfileStore(RequestContext connection) {
			this.connection = connection;
			this.name = PROFILE_SUFFIX;
		}
		
		/**
		 * fromStart is ignored; the copy shares the connection but starts with an empty table.
		 */
		@Override
		public RowKey derive(String profile, boolean fromStart) {
			ProfileStore copy = new ProfileStore(this.connection);
			copy.profileFilter = profile;
			return copy;
		}
		
		@Override
		public String getAttribute(String profileName, boolean fromStart) throws ConnectorException {
			// Refreshes the whole table before looking the name up; an unknown name gives null,
			// and profileFilter is not applied here.
			RowKey payload = this.connection.newNode();
			payload.setAttribute("action", "get");
			RowKey results = this.connection.newNode();
			RowKey error = this.connection.newNode();
			this.connection.execute(PROFILE_ID, payload, this, results, error);
			
			String profileValue = (String) profiles.get(profileName);
			
			return profileValue;
		}
		
		@Override
		public void setAttribute(String profileName, String value) throws ConnectorException {
			RowKey payload = this.connection.newNode();
			// A null value deletes the profile, still sending the attribute with an empty value.
			if (value == null) {
				payload.setAttribute("action", "delete");
				payload.setAttribute("profile:" + profileName, "");
			} else {
				payload.setAttribute("action", "update");
				payload.setAttribute("profile:" + profileName, value);
			}
			
			RowKey results = this.connection.newNode();
			RowKey error = this.connection.newNode();
			this.connection.execute(PROFILE_ID, payload, this, results, error);
		}
		
		@Override
		public Vector getAttributeNames(String filter, boolean fromStart) {
			Vector result = new Vector();

			if (filter == null) filter = "*";
			// A restricted store replaces the caller's filter with its own pattern.
			if (!this.profileFilter.equals("*")) {
				// must only use the filtered value
				filter = this.profileFilter;
			}
			
			// A failed refresh is swallowed, so the names then come from the last table loaded.
			try {
				RowKey payload = this.connection.newNode();
				payload.setAttribute("action", "get");
				RowKey results = this.connection.newNode();
				RowKey error = this.connection.newNode();
				this.connection.execute(PROFILE_ID, payload, this, results, error);
			} catch (Exception ex) {
			}
			

			Enumeration enumer = profiles.keys();
			while (enumer.hasMoreElements()) {
				String key = (String) enumer.nextElement();
				if (StringUtils3.matches(filter, key) && StringUtils3.matches(this.profileFilter, key))
					result.add(key);
			}
			
			return result;
		}
		
		/**
		 * Callback used to process the profile store values.
		 */
		@Override
		public void process(RequestContext requestContext, RowKey node) throws ConnectorException {
			Vector arr = node.getAttributeNames("profile:*");
			
			// Cleared first so that names missing from the response disappear; for example,
			// profile:color=red is stored under color.
			profiles.clear();
			for (int i = 0; i < arr.size(); i++) {
				String name = (String) arr.elementAt(i);
				String value = node.getAttribute(name);
				String pname = name.substring("profile:".length());
				profiles.put(pname, value);
			}
		}
		
	}
