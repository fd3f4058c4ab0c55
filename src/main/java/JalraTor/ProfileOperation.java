/*
 * Gives read-only access to a profile store. execute lowercases the requested action and returns
 * at once for refresh. Otherwise it loads the store from the engine settings path, reloads the
 * admin user list from its admin_users entry, and writes the profile to the context for get,
 * throwing for every other action. The admin list is instance state, so it carries over between
 * calls on the same object.
 */
package JalraTor;

import java.util.Arrays;
import java.util.Vector;

/**
 * Operation to manage profile settings.
 * 
 */
public class ProfileOperation implements Transformer {	

	public static final String NAME = "RSBProfileOperation";
	public static final String ADMIN_USERS_KEY = "admin_users";

	private String currentUser = null;
	private Vector adminUsers = new Vector();

	public ProfileOperation() {
	}

	@Override
	public String getDescription() {
		return "<rsb:info desc='Manages Acme profile settings.'>"
        	+ "<ns prefix='profile' name='http://www.profiles.example/ns?ProfileOps/v1'/>"
        	+ "<input name=action desc='The action to be performed on the profile.' values='get, update, delete, replace, refresh' default='get' req='true'/>"
        	+ "<input name=profile:* desc='The profile attribute to be manipulated.'/>"
        	+ "<output name=profile:* desc='The profile as a result of the action.'/>"
        	+ "</rsb:info>";
	}

	@Override
	public void execute(OperationContext exec) throws ConnectorException {
		String action = exec.getStringValue("action").toLowerCase();

		// Check support for "refresh" action.
		if (action.equals("refresh")) {
			return;
		}

		// The cast requires the context passed in to be an ExecutionContext2; any other
		// implementation raises ClassCastException.
		ExecutionContext2 src = (ExecutionContext2)exec;
		String path = src.getEngine().getSettings().profilePath;

		ProfileStore profile = new ProfileStore(path);

		// When the entry is missing or empty the list is left unchanged, so it keeps names from an
		// earlier call or stays empty.
		String acctlistAdminUsers = profile.getValue(ADMIN_USERS_KEY);

		// Check for admin users.
		if ((acctlistAdminUsers != null) && (acctlistAdminUsers.length() > 0)) {
			this.adminUsers = new Vector(Arrays.asList(StringUtils3.split(acctlistAdminUsers, ",")));
		}

		// Execute op.
		if (action.equals("get")) {
			profile.writeTo(exec);
		} else {
			throw new ConnectorException("rsb:profile", "Acme profile entries cannot be modified.");
		}
	}

	 private String getCurrentUser() {
		 String retVal = null;

		 LogSession ctx = SessionManager.getContext();
		 if (ctx != null && ctx.isLoggedIn()) {
			 retVal = ctx.getUserName();
		 }

		 return retVal;
	 }

	 /**
	  * Scans the list in order for an exact, case-sensitive match; a null name never matches.
	  */
	 private boolean isAdminUser(String userName) {
		 for (int i = 0; i < adminUsers.size(); i++) {
			 String elem = (String) adminUsers.elementAt(i);
			 if (elem.equals(userName)) {
				 return true;
			 }
		 }

		 return false;
	 }
}
