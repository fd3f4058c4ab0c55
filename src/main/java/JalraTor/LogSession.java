package JalraTor;

/**
 * The session of the server that hosts the script engine: the request being answered and its
 * response, the signed-in user, and values kept for the session. The host sets it for its thread
 * through CurrentContext; when the engine runs without a host there is none.
 */
public interface LogSession {

    interface Request {
        String getMethod();

        String getHeader(String name);

        String getParameter(String name);

        String getQueryString();

        String getUrl();

        String getRequestPath();

        String getPathPrefix();
    }

    interface Response {
        int getStatus();

        void setStatus(int code);

        void setStatus(int code, String reason);
    }

    interface Logger {
        void log(int code, String message);
    }

    interface Variables {
        String getString(String name);
    }

    Request getRequest();

    Response getResponse();

    Logger getLogger();

    Variables getVariables();

    ConnectionProperties2 getConnectionProperties();

    boolean isLoggedIn();

    String getUser();

    String getUserName();

    boolean isInRole(String role);

    Object getAttribute(String name);

    void setAttribute(String name, Object value);
}
