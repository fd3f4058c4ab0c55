package JalraTor;

/**
 * One column of a fixed metadata result: its label, display size and java.sql.Types code.
 */
public class ResultColumn {

    public final String name;

    public final int displaySize;

    public final int sqlType;

    public ResultColumn(String name, int displaySize, int sqlType) {
        this.name = name;
        this.displaySize = displaySize;
        this.sqlType = sqlType;
    }
}
