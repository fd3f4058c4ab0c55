/*
 * Contract for token refresh: one call maps a raw property Map to another Map, and may throw any
 * Exception.
 */
package cdata.jdbc.jdbcodbc;

import java.util.Map;

public interface IOAuthTokenRefresh {
	Map refreshToken(Map properties) throws Exception;
}
