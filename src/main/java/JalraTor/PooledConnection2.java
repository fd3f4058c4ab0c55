package JalraTor;

/**
 * One HTTP connection of a pool group: it owns the engine that HttpRequest drives, carries the
 * URL, authorization and cookie its group hands on between requests, and counts the times it was
 * handed out, so a connection taken again from the pool keeps its engine and that engine's
 * settings.
 */
class PooledConnection2 {
    private final String poolKey;
    private final int id;
    private HttpEngine engine;
    private int uses = 0;
    private boolean closed = false;
    private long expiresAt = -1L;
    private String url = "";
    private String authorization = "";
    private String cookie = "";

    PooledConnection2(String poolKey, int id) {
        this.poolKey = poolKey;
        this.id = id;
    }

    public String getPoolKey() {
        return this.poolKey;
    }

    /**
     * Counts one more hand-out of the connection.
     */
    public void markActive() {
        this.uses++;
    }

    /**
     * The engine, created on first use; later requests get the same engine with their own
     * response as its listener.
     */
    public HttpEngine open(HttpResponse response) {
        if (this.engine == null) {
            this.engine = new HttpEngine(response);
            if (!StringUtils3.isNullOrEmpty(this.url)) {
                this.engine.setUrl(this.url);
            }
            if (!StringUtils3.isNullOrEmpty(this.authorization)) {
                this.engine.setAuthorization(this.authorization);
            }
        }
        else {
            this.engine.setListener(response);
        }
        this.closed = false;
        return this.engine;
    }

    /**
     * True once the connection was handed out before with an engine, whose settings then stand.
     */
    public boolean isConfigured() {
        return this.engine != null && this.uses > 1;
    }

    public boolean isReused() {
        return this.uses > 1;
    }

    /**
     * True for a reused connection whose engine still carries an Authorization from an earlier
     * request.
     */
    public boolean isAuthenticated() {
        return isReused() && !StringUtils3.isNullOrEmpty(getAuthorization());
    }

    public boolean isOpen() {
        return !this.closed;
    }

    public void close() {
        this.closed = true;
        if (this.engine != null) {
            this.engine.dispose();
            this.engine = null;
        }
    }

    public long getExpiresAt() {
        return this.expiresAt;
    }

    public void setExpiresAt(long expiresAt) {
        this.expiresAt = expiresAt;
    }

    /**
     * An expired connection fails the group's next expiry check and is closed then.
     */
    public void markExpired() {
        this.expiresAt = 0L;
    }

    public String getUrl() {
        return this.engine != null ? this.engine.getUrl() : this.url;
    }

    public void setUrl(String url) {
        this.url = url == null ? "" : url;
        if (this.engine != null) {
            this.engine.setUrl(this.url);
        }
    }

    public String getAuthorization() {
        return this.engine != null ? this.engine.getAuthorization() : this.authorization;
    }

    public void setAuthorization(String authorization) {
        this.authorization = authorization == null ? "" : authorization;
        if (this.engine != null) {
            this.engine.setAuthorization(this.authorization);
        }
    }

    public String getCookie() {
        return this.cookie;
    }

    public void setCookie(String cookie) {
        this.cookie = cookie == null ? "" : cookie;
    }

    /**
     * Drops what the last request left on the connection: its URL, authorization, cookie and the
     * engine's body and streams.
     */
    public void reset() {
        this.url = "";
        this.authorization = "";
        this.cookie = "";
        if (this.engine != null) {
            this.engine.setUrl("");
            this.engine.setAuthorization("");
            this.engine.setPostData(null);
            this.engine.setUploadStream(null);
            this.engine.setOutputStream(null);
            this.engine.setOtherHeaders("");
        }
    }
}
