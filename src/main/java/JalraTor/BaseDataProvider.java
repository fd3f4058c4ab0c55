/*
 * Base for data providers that keep one session across calls. openSession builds the session on
 * first use and resets it on later calls. It then hands out a new context with value trimming and
 * result caching turned on, and with the connection stored under "connection". Subclasses supply
 * openStream.
 */
package JalraTor;

import cdata.sql.ColumnInfo;

import java.io.InputStream;

public abstract class BaseDataProvider implements DataProvider {
    protected SessionManager session;

    protected OperationContext openSession(final ConnectionContext connection) throws ConnectorException {
        if (this.session == null) {
            this.session = ConnectionFactory.createDriverInfo(connection);
        } else {
            this.session.reset();
        }
        final OperationContext context = this.session.newContext();
        ((ExecutionContext2)context).getSettings().options.trimValues = true;
        ((ExecutionContext2)context).getSettings().options.cacheResults = true;
        context.storeValue("connection", connection);
        // Every call adds another listener bound to the given connection to the reused session.
        final EngineListener[] listeners = { new ConnectionOperation(connection) };
        this.session.addListeners(listeners);
        return context;
    }

    @Override
    public abstract InputStream openStream(final ConnectionContext p0, final ColumnInfo p1, final ResultRow p2) throws Exception;
}
