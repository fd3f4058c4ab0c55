/*
 * Returns one of two caller-chosen strings depending on whether the given path names an existing
 * file. The defaults are true and false.
 */
package JalraTor;

public class FileExistsFunction extends AttributeFormatter2
implements SqlNameMapper {

    public FileExistsFunction() {
        super();
    }

    @Override
    public String describe() {
        return "<rsb:info title='[rss:attr | fileexists([ifexist][, ifnotexist])]' desc='Returns true (or ifexist) if the file exists, false (or ifnotexist) otherwise.'><ns prefix='Path'           name='http://www.rssbus.com/formatters/path' /><input name='ifexist' desc='The optional value returned if the file exists.' default= 'true' /><input name='ifnotexist' desc='The optional value returned if the file does not exist.' default= 'false' /><output desc='The string true/false or ifexist/ifnotexist as described.'/></rsb:info>";
    }

    @Override
    public String formatSingle(String filePath, String[] params) throws ConnectorException {
        // p1: if exists, p2: if not exists
        String ifExist = (params != null && params.length > 0) ? params[0] : "true";
        // Each optional parameter falls back on its own, so passing only the first value still
        // returns false for a missing file.
        String ifNotExist = (params != null && params.length > 1) ? params[1] : "false";
        // A null or empty path counts as missing without touching the file system, so it yields
        // the ifnotexist value.
        if (!StringUtils3.isNullOrEmpty(filePath) && StringUtils3.fileExists(filePath)) {
            return ifExist;
        }
        else {
            return ifNotExist;
        }
    }
}
