package JalraTor;

/**
 * Builds the statement that reports the binary log file and position a MySQL-family server writes
 * at now: MariaDB answers SHOW BINLOG STATUS, MySQL SHOW MASTER STATUS.
 */
class StatusQueryBuilder {
    private final String serverType;

    public StatusQueryBuilder(String serverType, String catalog) {
        this.serverType = serverType;
    }

    public String build() {
        if (StringUtils3.containsText(this.serverType, "MariaDB")) {
            return "SHOW BINLOG STATUS";
        }
        return "SHOW MASTER STATUS";
    }
}
