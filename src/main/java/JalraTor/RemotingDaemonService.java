package JalraTor;

/**
 * Remoting connection that runs the runtime-key check when it connects.
 */
public class RemotingDaemonService extends BaseConnection {
    @Override
    protected ProtocolFactory createFactory() {
        return new ProtocolFactory();
    }
    
    @Override
    public String getProductName() {
        return "Example JDBC remoting daemon"; //$NON-NLS-1$
    }
    
    @Override
    public void doConnect()
            throws Exception {
        // Single-element array so checkRuntimeKey can return a debug flag.
        int[] debug = new int[1];
        LicenseManager.checkRuntimeKey(91, getClass(), this.rtk, false, debug);
        String mKey = LicenseManager.GetMachineKey();
        String licType = LicenseTypes.LIC_TYPE_OF_LICENSE(mKey);
        // When debug is reported, the raw option is not set, even if a machine key exists.
        if (debug[0] > 0) {
            this.debugEnabled = true;
        } else if (mKey != null && mKey.length() > 0) {
            setRawOption(licType, "Example JDBC Driver For JDBC-ODBC Bridge 2024");
        } 
    }

    @Override
    protected String getDriverClass() {
        return this.protocol + " Remoting JDBC"; //$NON-NLS-1$
    }
}
