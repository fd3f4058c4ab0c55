package JalraTor;

import java.sql.Connection;

/**
 * @exclude Holds a {@link Connection} together with its settings,
 * such as auto commit.
 *
 */
public class ConnectionHolder {

    /**
     * The connection being held.
     */
    public Connection connection;

    /**
     * The auto commit setting of the connection.
     */
    public boolean autoCommit = true;

    /**
     * Whether the connection is closed on release.
     * Defaults to `true`
     */
    public boolean closeOnRelease = true;

    public ConnectionHolder(final Connection connection) {
        // Auto commit defaults to true; closeOnRelease stays true unless changed later.
        this(connection, true);
    }

    public ConnectionHolder(final Connection connection,
                            final boolean autoCommit) {
        this.connection = connection;
        this.autoCommit = autoCommit;
    }
}
