/*
 * Keeps one ClusterChannel per configured server and tracks which one is current, switching
 * between them on failures and, in loadBalance mode, after each commit. setSettings must come
 * first, then configure, which reads the switch mode, switch strategy, replication and master size
 * settings, builds the address list from host or server, port and AlternateServers, and wraps each
 * subclass-created transport in a ClusterChannel. openDefaultChannel then opens the first address.
 * Whenever the current channel changes, the subclass is given the old and new transports through
 * onChannelChanged. An unavailability event disconnects the attached DataConnection when the
 * strategy throws while counting active channels.
 */
package JalraTor;

import cdata.sql.IDataAccess;
import cdata.sql.IDataConnection;

import java.util.ArrayList;
import java.util.List;

/**
 * Subclasses supply the transport for each address and react to channel changes; the listener
 * callback arrives through onUnavailable.
 */
public abstract class ClusterManager implements ClusterListener {
    /**
     * Read by configure and by every logging path, so it must be set through setSettings before
     * either runs.
     */
    protected IDataConnection connectionSettings;
    /**
     * Not read here except to be passed unchanged to onChannelChanged.
     */
    protected IDataAccess dataAccess;


    /**
     * Stays null unless setDataConnection received a DataConnection, and onUnavailable does
     * nothing while it is null.
     */
    private DataConnection dataConnection;
    /**
     * Filled by configure in address order, so index 0 is always the host or server address; null
     * until then.
     */
    private ClusterChannel[] channels;
    /**
     * Null until openDefaultChannel runs; switchChannel, switchOnFailure and onCommit dereference
     * it.
     */
    private ClusterChannel currentChannel;

    /**
     * After configure it holds exactly one of none, failover or loadBalance.
     */
    private String switchMode;
    private SwitchStrategy switchStrategy;
    private boolean replication;
    private int masterSize;

    public void setSettings(IDataConnection settings) {
        connectionSettings = settings;
    }

    /**
     * Arguments of any other type, including null, are ignored and leave the previous connection
     * in place.
     */
    public void setDataConnection(Object connection) {
        if (connection instanceof DataConnection) {
            dataConnection = (DataConnection) connection;
        }
    }


    /**
     * A failure from countActive is treated as no channel being available, and the connection is
     * then disconnected; a failed disconnect is only logged, so this handler never throws to its
     * caller.
     */
    @Override
    public void onUnavailable() {
        log4(3, "[Cluster] ", "Received an fireUnavailable event");
        if (dataConnection != null) {
            try {
                switchStrategy.countActive(channels);
            } catch (Exception e) {
                log4(3, "[Cluster] ", "There is no available channels, error: " + StringUtils3.getErrorMessage(e));
                try {
                    dataConnection.disconnect();
                } catch (Exception ex) {
                    log4(3, "[Cluster] ", "Failed to disconnect the DataConnection, error: " + StringUtils3.getErrorMessage(ex));
                }
            }
        }
    }

    /**
     * Called once per address during configure, in list order, with the address name and its index
     * value as the port.
     */
    protected abstract TransportChannel createChannel(String server, int port);

    /**
     * Reads every setting from connectionSettings and assigns channels only at the end, so an
     * exception thrown part way leaves any previous channel array in place. Mode, strategy and
     * replication values it does not recognize fall back to defaults instead of failing.
     */
    public void configure() throws Exception {
        // configure switch mode
        String mode = connectionSettings.getConnectionProperty("SwitchMode");
        // Matching ignores case, and a missing or unknown value becomes failover; for example
        // LOADBALANCE gives loadBalance, while roundRobin gives failover.
        if (StringUtils3.equalsIgnoreCase(mode, "none")) {
            switchMode = "none";
        } else if (StringUtils3.equalsIgnoreCase(mode, "failover")) {
            switchMode = "failover";
        } else if (StringUtils3.equalsIgnoreCase(mode, "loadBalance")) {
            switchMode = "loadBalance";
        } else {
            switchMode = "failover";
        }

        // configure switch strategy
        String strategy = connectionSettings.getConnectionProperty("SwitchStrategy");
        // An unknown or missing strategy name falls back to the sequence strategy.
        if (StringUtils3.equalsIgnoreCase(strategy, "sequence")) {
            switchStrategy = new SequenceSwitchStrategy();
        } else if (StringUtils3.equalsIgnoreCase(strategy, "random")) {
            switchStrategy = new RandomSwitchStrategy();
        } else if (StringUtils3.equalsIgnoreCase(strategy, "bestResponse")) {
            switchStrategy = new BestResponseSwitchStrategy();
        } else {
            switchStrategy = new SequenceSwitchStrategy();
        }

        // configure replication
        String replicationStr = connectionSettings.getConnectionProperty("Replication");
        // Only a case-insensitive true enables replication; false, other text or no value all give
        // false.
        if (StringUtils3.equalsIgnoreCase(replicationStr, "true")) {
            replication = true;
        } else if (StringUtils3.equalsIgnoreCase(replicationStr, "false")) {
            replication = false;
        } else {
            replication = false;
        }

        // configure MasterSize
        String masterSizeStr = connectionSettings.getConnectionProperty("MasterSize");
        // The parser's default of 1 covers a missing value, and the catch also resets to 1 if
        // parsing throws.
        try {
            masterSize = StringUtils3.parseInt(masterSizeStr, 1);
        } catch (Exception e) {
            masterSize = 1;
        }

        // server is read after host, so when both are non-empty the server value wins; for example
        // host=a and server=b give b.
        String server = null;
        String serverStr = connectionSettings.getConnectionProperty("host");
        if (!StringUtils3.isNullOrEmpty(serverStr)) {
            server = serverStr;
        }
        serverStr = connectionSettings.getConnectionProperty("server");
        if (!StringUtils3.isNullOrEmpty(serverStr)) {
            server = serverStr;
        }
        if (StringUtils3.isNullOrEmpty(server)) {
            throw new Exception("The server/host setting cannot be null");
        }

        String portStr = connectionSettings.getConnectionProperty("port");
        if (StringUtils3.isNullOrEmpty(portStr)) {
            throw new Exception("The port setting cannot be null");
        }
        // Text that does not parse becomes -1 and is rejected below, as is any negative number;
        // zero passes.
        int port = StringUtils3.parseInt(portStr, -1);
        if (port < 0) {
            throw new Exception(StringUtils3.format("The port setting '{0}' is invalid.", portStr));
        }

        // The primary address is added first so it becomes channel 0, the one openDefaultChannel
        // opens.
        List<ServerAddress> servers = new ArrayList<>();
        servers.add(new ServerAddress(server, port));

        // The primary port is handed to the parser along with the list. A parsed address is
        // dropped if one already in the list has the same name, compared without case, and the
        // same index, so a repeat of the primary or of an earlier alternate yields no second
        // channel.
        String servers4 = connectionSettings.getConnectionProperty("AlternateServers");
        if (!StringUtils3.isNullOrEmpty(servers4)) {
            ServerListParser sl = new ServerListParser(servers4, port);
            sl.parse();
            ServerAddress[] items = sl.getServers();
            for (int i = 0; i < items.length; i++) {
                ServerAddress item = items[i];
                boolean found = false;
                for (int j = 0; j < servers.size(); j++) {
                    ServerAddress inner = servers.get(j);
                    if (StringUtils3.equalsIgnoreCase(item.name, inner.name) && item.index == inner.index) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    servers.add(item);
                }
            }
        }

        // Channels keep the list order, and the field is assigned only after every channel has
        // been created.
        ClusterChannel[] array = new ClusterChannel[servers.size()];
        for (int i = 0; i < servers.size(); i++) {
            TransportChannel channel = createChannel(servers.get(i).name, servers.get(i).index);
            array[i] = new ClusterChannel(channel);
        }

        channels = array;
    }

    public void setDataAccess(IDataAccess da) {
        this.dataAccess = da;
    }


    /**
     * The strategy is told of the error first, in every mode. In none mode the original error is
     * rethrown and the current channel is left as it is. In the other modes the current channel is
     * closed, the failure is logged and the strategy's next choice becomes current.
     */
    public void switchOnFailure(Exception error, String method) throws Exception {
        switchStrategy.setError(error);
        ClusterChannel ch = currentChannel;
        if (!StringUtils3.equalsIgnoreCase(switchMode, "none")) {
            try {
                // A close failure is only logged so the switch still happens; because the channel
                // is now closed, selectChannel reopens it if the strategy picks it again.
                ch.close();
            } catch (Exception e) {
                connectionSettings.getLogger()
                        .log(3, LogCategory.CLUSTER,
                                StringUtils3.format("Failed to close current channel, error message: {0}", new String[]{StringUtils3.getErrorMessage(e)}));
            }

            connectionSettings.getLogger()
                    .log(1, LogCategory.CLUSTER,
                            StringUtils3.format("Failed to execute method {0}, trying to do failover switch, error message: {1}",
                                    new String[]{method, StringUtils3.getErrorMessage(error)}));

            switchChannel(selectChannel(currentChannel));
        } else {
            throw error;
        }
    }

    /**
     * Only loadBalance mode moves to another channel after a commit, even when the current one is
     * healthy; failover and none leave it unchanged.
     */
    public void onCommit() throws Exception {
        if (StringUtils3.equalsIgnoreCase(switchMode, "loadBalance")) {
            connectionSettings.getLogger().log(1, LogCategory.CLUSTER, "Commit successfully, trying to do load balancing switch");
            switchChannel(selectChannel(currentChannel));
        }
    }

    /**
     * Asks the strategy for a channel relative to ch. An already open choice is returned as it is.
     * A closed choice is opened, and if opening fails it is closed again and the search repeats
     * from that failed channel, so the result is always a channel that was open or that opened
     * without error.
     */
    private ClusterChannel selectChannel(ClusterChannel ch) throws Exception {
        ch = switchStrategy.choose(channels, ch);

        if (ch.isClosed()) {
            try {
                ch.open();
            } catch (Exception e) {
                connectionSettings.getLogger().log(3, LogCategory.CLUSTER, "Failed to open the selected transport channel, try to select another");
                try {
                    ch.close();
                } catch (Exception ex) {
                    connectionSettings.getLogger()
                            .log(3, LogCategory.CLUSTER,
                                    StringUtils3.format("Failed to close the selected channel, error message: {0}", new String[]{StringUtils3.getErrorMessage(ex)}));
                }
                ch = selectChannel(ch);
            }
        }

        return ch;
    }


    /**
     * Returns the internal array itself, so changes made by callers affect this manager.
     */
    public ClusterChannel[] getChannels() {
        return channels;
    }

    public ClusterChannel getCurrentChannel() {
        return currentChannel;
    }

    /**
     * Requires configure to have run. On success the subclass receives the new transport with a
     * null old one. A failure with no channel or network exception in its cause chain is rethrown;
     * otherwise switchOnFailure picks another channel, or rethrows in none mode.
     */
    public void openDefaultChannel() throws Exception {
        currentChannel = channels[0];
        try {
            currentChannel.open();
            onChannelChanged(dataAccess, null, currentChannel.getTransportChannel());
        } catch (Exception e) {
            log4(3, "[Cluster] ", "Failed to open the default transport channel");
            Exception communicationError = findCommunicationException(e);
            if (communicationError == null) {
                throw e;
            } else {
                switchOnFailure(communicationError, "initDefaultChannel");
            }
        }

        // Marks whichever channel is current at this point, which after a failover is the
        // replacement and not channel 0.
        currentChannel.markActive();
    }

    /**
     * The old transport is read before currentChannel is replaced so the subclass receives both;
     * choosing the same channel again still fires onChannelChanged with the same transport as old
     * and new.
     */
    public void switchChannel(ClusterChannel target) {
        TransportChannel old = currentChannel.getTransportChannel();
        currentChannel = target;
        onChannelChanged(dataAccess, old, currentChannel.getTransportChannel());
    }

    /**
     * Walks the cause chain from e and returns the first ChannelException or NetworkException, or
     * null if none appears; for example an exception caused by a NetworkException yields that
     * NetworkException.
     */
    public Exception findCommunicationException(Exception e) {
        Throwable current = e;
        Exception result = null;
        while (current != null) {
            if (current instanceof ChannelException || current instanceof NetworkException) {
                result = (Exception) current;
                break;
            }
            current = current.getCause();
        }

        return result;
    }

    /**
     * Only open channels are disposed, and a failure on one is logged so the loop still reaches
     * the rest; currentChannel is left pointing at its disposed channel.
     */
    public void closeAllChannels() {
        ClusterChannel[] disposed = channels;
        for (int i = 0; i < disposed.length; i++) {
            ClusterChannel ch = disposed[i];
            if (ch.isOpen()) {
                try {
                    ch.dispose();
                } catch (Exception e) {
                    log4(3, "[Cluster] ", "Failed to close this transport channel");
                }
            }
        }
    }

    /**
     * Writes nothing when no logger is set; the prefix is joined directly to the message text.
     */
    private void log4(int level, String prefix, String msg) {
        if (connectionSettings.getLogger() != null) {
            connectionSettings.getLogger().log(level, LogCategory.CLUSTER, prefix + msg);
        }
    }


    private String[] parseListProperty(IDataConnection settings, String propertyName) {
        String value = settings.getConnectionProperty(propertyName);
        if (!StringUtils3.isNullOrEmpty(value)) {
            return StringUtils3.split(value, true, ",");
        }
        return new String[0];
    }

    /**
     * old is null on the first open from openDefaultChannel; afterwards it is the transport that
     * was current before the switch.
     */
    protected abstract void onChannelChanged(IDataAccess da, TransportChannel old, TransportChannel current);

}
