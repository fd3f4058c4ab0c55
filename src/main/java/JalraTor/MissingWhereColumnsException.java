/*
 * Raised with SQL state 07007 when a query lacks required columns in its WHERE clause; the column
 * names are joined into the message.
 */
package JalraTor;

public class MissingWhereColumnsException extends SqlStateException 
{
    public MissingWhereColumnsException(String listener, String[] columns)
    {
        super("07007", listener, ErrorFactory4.format("The query requires {0} in the where clause.",
                new Object[] { joinColumns(columns) }));
    }
    
    /**
     * For {"Id", "Name"} this yields "Id, Name"; an empty array gives an empty string.
     */
    private static String joinColumns(String[] columns)
    {
        StringBuilder sb = new StringBuilder();
        
        for (int i = 0; i < columns.length; i++)
        {
            if (i != 0) sb.append(", ");
            
            sb.append(columns[i]);
        }
        
        return sb.toString();
    }   
}
