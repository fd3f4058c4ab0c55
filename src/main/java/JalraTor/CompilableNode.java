package JalraTor;

/**
 * A keyword of a script: it runs against a request context, or writes itself out as source.
 */
public interface CompilableNode {
    String getName();

    void execute(RequestContext context) throws ConnectorException;

    void compile(SourceBuilder builder) throws ConnectorException;
}
