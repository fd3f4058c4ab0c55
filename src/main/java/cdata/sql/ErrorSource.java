package cdata.sql;

/**
 * Relevant error-sources.
 */
public enum ErrorSource {
    /**
     * HTTP
     */
    HTTP,
    /**
     * TCP Connection
     */
    TCP,
    /**
     * Secure Socket Layer
     */
    SSL,
    /**
     * SQL
     */
    SQL,
    /**
     * Statement API
     */
    STMT,
    /**
     * OAuth
     */
    OAUTH,
    /**
     * JSON routine.
     */
    JSON,
    /**
     * XML routine.
     */
    XML,
    /**
     * Internal data-source handling.
     */
    DATA_SOURCE,
    /**
     * RSB core.
     */
    RSB
}
