package JalraTor;

/**
 * The session of the server that hosts the script engine: the request being answered and its
 * response, the signed-in user, and values kept for the session. The host sets it for its thread
 * through CurrentContext; when the engine runs without a host there is none.
 */
public interface LogSession {

    interface HostRequest {
        String getMethod();

        String getHeader(String name);

        String getParameter(String name);

        String getQueryString();

        String getUrl();

        String getRequestPath();

        String getPathPrefix();
    }

    interface HostResponse {
        int getStatus();

        void setStatus(int code);

        void setStatus(int code, String reason);
    }

    interface HostLogger {
        void log(int code, String message);
    }

    interface HostVariables {
        String getString(String name);
    }

    HostRequest getRequest();

    HostResponse getResponse();

    HostLogger getLogger();

    HostVariables getVariables();

    ConnectionProperties2 getConnectionProperties();

    boolean isLoggedIn();

    String getUser();

    String getUserName();

    boolean isInRole(String role);

    Object getAttribute(String name);

    void setAttribute(String name, Object value);
}
