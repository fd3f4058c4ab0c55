/*
 * Runs a remoting daemon from the command line. main reads option pairs, configure applies them to
 * this BaseConnection subclass in a set order, and open starts the service. The main thread then
 * blocks so the process stays up. doConnect checks the runtime key through LicenseManager and
 * either turns on debugging or sets a raw option named by the license type of the machine key.
 */
package JalraTor;

import java.util.Hashtable;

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
        // One-element array so that checkRuntimeKey can hand back a debug level; a value above
        // zero enables debugging.
        int[] debug = new int[1];
        LicenseManager.checkRuntimeKey(91, getClass(), this.rtk, false, debug);
        String mKey = LicenseManager.GetMachineKey();
        String licType = LicenseTypes.LIC_TYPE_OF_LICENSE(mKey);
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

    /**
     * The daemon's start: -port, -user, -password, -database, -connection, -protocol, -logfile and
     * -verbosity, as the help texts of ErrorMessages3 describe them.
     */
    public static void main(String[] args) throws Exception {
        String[][] help = { { "-help", ErrorMessages3.HELP_EXIT }, { "-port", ErrorMessages3.PORT_OPTION_HELP },
                { "-user", ErrorMessages3.USER_OPTION_HELP }, { "-password", ErrorMessages3.PASSWORD_OPTION_HELP },
                { "-database", ErrorMessages3.DATABASE_OPTION_HELP },
                { "-connection", ErrorMessages3.CONNECTION_STRING_OPTION_HELP },
                { "-protocol", ErrorMessages3.PROTOCOL_OPTION_HELP }, { "-logfile", ErrorMessages3.LOG_PATH_HELP },
                { "-verbosity", ErrorMessages3.VERBOSITY_HELP } };
        // Options come as flag-value pairs, so an odd count, including a lone -help, prints each
        // option with its help text and returns.
        if (args.length % 2 != 0) {
            for (String[] option : help)
                System.out.println(option[0] + "\t" + option[1]);
            return;
        }
        RemotingDaemonService service = new RemotingDaemonService();
        String port;
        try {
            port = service.configure(args);
            service.open();
        } catch (Exception e) {
            service.logError(ErrorMessages3.format(ErrorMessages3.ERROR_PREFIX, e.getMessage()));
            service.logError(ErrorMessages3.DAEMON_START_FAILED);
            service.close();
            System.exit(1);
            return;
        }
        service.logInfo(ErrorMessages3.format(ErrorMessages3.SERVER_RUNNING_ON_PORT, service.getProductName(), port));
        // Joining the current thread waits on itself, so this returns only on interruption and
        // keeps the daemon running.
        Thread.currentThread().join();
    }

    /**
     * Sets the daemon up from main's options, up to open: the session of the protocol, its port,
     * the database mounted on the connection string and the user granted on it. Returns the port.
     */
    String configure(String[] args) throws Exception {
        Hashtable<String, String> options = new Hashtable<String, String>();
        // Flags are lower-cased but values are kept as given; a repeated flag keeps its last
        // value.
        for (int i = 0; i + 1 < args.length; i += 2)
            options.put(args[i].toLowerCase(), args[i + 1]);
        setProduct(getProductName());
        // The protocol must be set before initProtocol runs; it defaults to
        // ProtocolFactory.MYSQL_PROTOCOL, and the port defaults to 3306.
        setProtocol(options.getOrDefault("-protocol", ProtocolFactory.MYSQL_PROTOCOL));
        initProtocol();
        String port = options.getOrDefault("-port", "3306");
        setOption("ListeningPort", Integer.valueOf(port));
        String database = options.get("-database");
        // The -connection value is used only together with -database.
        if (database != null)
            logWithProduct(database, options.get("-connection"));
        if (options.containsKey("-user")) {
            // A missing -password becomes the empty string.
            setConnectionProperty(options.get("-user"), options.getOrDefault("-password", ""));
            logToAll(options.get("-user"));
            if (database != null)
                logMessage(database, options.get("-user"));
        }
        setOption(logFileKey, options.get("-logfile"));
        setOption(verbosityKey, Integer.valueOf(options.getOrDefault("-verbosity", "1")));
        // Runs after the log file and verbosity options (verbosity defaults to 1) are set, so the
        // logger sees them.
        initLogger();
        return port;
    }
}
