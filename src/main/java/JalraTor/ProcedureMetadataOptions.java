package JalraTor;

/**
 * Which parameters of a procedure a metadata request asks for, by direction, and whether result
 * columns and the return value count as parameters.
 */
public class ProcedureMetadataOptions {
    public boolean includeInput;
    public boolean includeOutput;
    public boolean includeInputOutput;
    public boolean includeResultColumns;
    public boolean includeReturnValue;
    public boolean validOnly;
}
