/*
 * Sends log output to a java.util.logging Logger named by the text after a fixed URL prefix. The
 * constructor resolves the logger once. write then logs each message at the level toLevel maps,
 * using the stored source method. appendPrefix adds the optional prefix.
 */
package JalraTor;

import cdata.sql.BaseCoreLogger;

import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

public class JavaSyncLogger extends BaseCoreLogger {

    public static final String PREFIX = "JAVASYNCLOG://";
    
    private Logger logger;
    private String sourceMethod;
    private String prefix;

    protected JavaSyncLogger(String loggingLibUrl, int logLevel, String parameters) {
        super(parameters);

        // Drops as many leading characters as PREFIX has, without checking that the URL starts
        // with it; a shorter URL makes substring throw.
        String loggerName = loggingLibUrl.substring(PREFIX.length());        
        if (loggerName.length() == 0) {
            loggerName = "CData";
        }
        
        this.logLevel = logLevel;
        // Reuses a logger already registered with the LogManager; otherwise Logger.getLogger
        // creates one.
        this.logger = LogManager.getLogManager().getLogger(loggerName);
        if (logger == null) {
        	this.logger = Logger.getLogger(loggerName);
        }
    }
                    
    public void setPrefix(String prefix) {
        this.prefix = prefix;    
    }

    public void setSourceMethod(String sourceMethod) {
        this.sourceMethod = sourceMethod;    
    }
        
    @Override
    protected void write(int level, String message) {
        logger.logp(toLevel(level), "CData", sourceMethod, message);
    }
    
    @Override
    protected boolean isAvailable() {
    	return logger != null;
    }

    @Override
    protected void appendPrefix(StringBuilder builder) {
        if(StringUtils3.isNullOrEmpty(this.prefix)){
            return;
        }

        builder.append(this.prefix);
    }

    private Level toLevel(int level){
        // Codes 0 to 5 map from WARNING down to FINEST; any other code, such as -1 or 6, gives
        // OFF.
        switch(level){
            case 0: //warning
                return Level.WARNING;        
            case 1: //info
                return Level.INFO;        
            case 2: //config
                return Level.CONFIG;        
            case 3: //fine
                return Level.FINE;        
            case 4: //finer
                return Level.FINER;        
            case 5: //finest
                return Level.FINEST;        
            default:
            return Level.OFF;        
        }
    }
}
