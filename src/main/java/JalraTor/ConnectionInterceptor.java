package JalraTor;

/**
 * Handed in by the application that embeds the data access: offered the connection context
 * before a JDBC connection is opened, it may supply an existing connection and say whether the
 * data access owns it.
 */
public interface ConnectionInterceptor {
    void intercept(ConnectionContext context) throws Exception;
}
