/*
 * Presents a BatchStatement's sequence of result sets as one IResultSet, forwarding row access to
 * whichever result set is current. nextResult closes the current result set and statement,
 * advances the batch and executes the next statement with the batch's parameters. Cursor and
 * metadata methods return false, null, 0 or -1 when there is no current result set, and failures
 * are wrapped in ConnectorException.
 */
package JalraTor;

import cdata.sql.ColumnInfo;
import cdata.sql.IMultipleResultSet;
import cdata.sql.INextPageWatcher;
import cdata.sql.IResultSet;
import cdata.sql.ISPResultSet;

public class MultipleResultSetWrapper implements IMultipleResultSet, IResultSet
{
    private BatchStatement statement;
    /**
     * Target of all row access; replaced only when the next statement returns a result set.
     */
    private IResultSet currentResultSet;

    public MultipleResultSetWrapper(BatchStatement statement, IResultSet currentResultSet) throws ConnectorException
    {
        this.statement = statement;
        this.currentResultSet = currentResultSet;
    }

    @Override
    public boolean nextResult() throws ConnectorException
    {
        try
        {
            // The current result set and statement are closed before advancing, so a result set
            // cannot be read after nextResult is called.
            if(currentResultSet != null)
                currentResultSet.close();

            if(statement.current() != null)
                statement.current().close();

            // Returns false once the batch is closed or has no further statement.
            if(!statement.isClosed() && statement.advance())
            {
                BaseStatement2 stm = statement.current();

                if(stm != null)
                {
                    IResultSet rs = stm.execute(statement.getParameters2());
                    // A statement that returns no result set ends the sequence with false.
                    if(rs != null)
                    {
                        currentResultSet = rs;
                        return true;
                    }
                    else
                        return false;
                }

                // Thrown inside the try, so callers receive it rewrapped by the catch below as a
                // "MultipleResultSet" ConnectorException.
                throw new ConnectorException("CDataStatement", ErrorFactory4.localize("No statement to execute."));
            }
        }
        catch (Exception e)
        {
            // Every failure, including a ConnectorException, is rewrapped with a message from
            // ErrorMessages; unlike the other methods, the cause is not attached.
            throw new ConnectorException("MultipleResultSet", ErrorMessages.getMessage(e));
        }

        return false;
    }

    @Override
    public boolean isSPResult()
    {
        return currentResultSet != null && currentResultSet instanceof ISPResultSet;
    }

    @Override
    public boolean previous() throws ConnectorException
    {
        try
        {
            if(currentResultSet == null)
                return false;

            return currentResultSet.previous();
        }
        catch (Exception e)
        {
            throw new ConnectorException("MultipleResultSet", ErrorMessages.getMessage(e), e);
        }
    }

    @Override
    public boolean next() throws ConnectorException
    {
        try
        {
            if(currentResultSet == null)
                return false;

            return currentResultSet.next();
        }
        catch (Exception e)
        {
            throw new ConnectorException("MultipleResultSet", ErrorMessages.getMessage(e), e);
        }
    }

    @Override
    public boolean absolute(int row) throws ConnectorException
    {
        try
        {
            if(currentResultSet == null)
                return false;

            return currentResultSet.absolute(row);
        }
        catch (Exception e)
        {
            throw new ConnectorException("MultipleResultSet", ErrorMessages.getMessage(e), e);
        }
    }

    @Override
    public void close() throws ConnectorException
    {
        try
        {
            if(currentResultSet != null)
                currentResultSet.close();

            // Closing the wrapper also closes the batch statement.
            if(statement != null)
            {
                statement.close();
            }
        }
        catch (Exception e)
        {
            throw new ConnectorException("MultipleResultSet", ErrorMessages.getMessage(e), e);
        }
    }

    @Override
    public ColumnInfo[] getMetadata() throws ConnectorException
    {
        try
        {
            if(currentResultSet == null)
                return null;

            return currentResultSet.getMetadata();
        }
        catch (Exception e)
        {
            throw new ConnectorException("MultipleResultSet", ErrorMessages.getMessage(e), e);
        }
    }

    @Override
    public Object getValue(int column) throws ConnectorException
    {

        // Forwards directly, so a current result set must exist.
        try
        {
            return currentResultSet.getValue(column);
        }
        catch (Exception e)
        {
            throw new ConnectorException("MultipleResultSet", ErrorMessages.getMessage(e), e);
        }
    }

    @Override
    public Object getValue(int column, int sqlType) throws Exception
    {
        try
        {
            return currentResultSet.getValue(column, sqlType);
        }
        catch (Exception e)
        {
            throw new ConnectorException("MultipleResultSet", ErrorMessages.getMessage(e), e);
        }
    }

    @Override
    public int getColumnCount()
    {
        return currentResultSet != null ? currentResultSet.getColumnCount() : 0;
    }

    @Override
    public int getRowsAffected() throws Exception
    {
        // -1 signals that no result set is current.
        return currentResultSet != null ? currentResultSet.getRowsAffected() : -1;
    }

    @Override
    public void addNextPageWatcher(INextPageWatcher watcher)
    {
        currentResultSet.addNextPageWatcher(watcher);
    }

    /**
     * Changes after each nextResult that returns true.
     */
    public IResultSet getResultSet()
    {
        return currentResultSet;
    }
}
