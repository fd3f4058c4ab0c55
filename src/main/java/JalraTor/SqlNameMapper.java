/*
 * Interface that formats identifiers with arguments into a name and describes itself.
 */
package JalraTor;

public interface SqlNameMapper {
    String format2(String[] identifiers, String[] args) throws ConnectorException;

    String describe();
}
