/*
 * Exception raised when an item cannot be modified, with a fixed code and message.
 */
package JalraTor;

class ItemReadOnlyException extends ConnectorException
{
    public ItemReadOnlyException() {
        super("rsb:item", "This item cannot be modified.");
    }
}
