package JalraTor;

/**
 * What a request for the parameters of functions asks for: the parameters themselves, the result
 * columns, and whether only checked functions count.
 */
public class FunctionParameterOptions {
    public boolean includeParameters;
    public boolean includeResultColumns;
    public boolean checkedOnly;
}
