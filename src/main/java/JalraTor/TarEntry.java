/*
 * Describes one tar archive entry: its name and source file path or input stream, owner and group,
 * size, times, link data, permission bytes and extra data. Every constructor resets the fields to
 * the same defaults and sets permissions 644; setPermissions turns three octal digits into the
 * eight-byte mode field that getPermissions reads back. openDataStream supplies the entry's bytes
 * from the data array when it holds any, else from the content stream.
 */
package JalraTor;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;

public class TarEntry extends ArchiveItem
{
    /**
     * Switched on by setMode for modes 2 and 3 and off for mode 1.
     */
    private boolean streaming;
    private boolean linked;
    private int userId;
    private int groupId;
    private int mode;

    public static byte[] formatMode(byte[] modeBytes)
    {
        byte[] result = new byte[8];
        formatMode(modeBytes, result);
        return result;
    }

    /**
     * Writes exactly eight bytes, so dest needs at least eight and src at least three; for src
     * "644", dest becomes the characters 0100644 followed by a zero byte.
     */
    public static void formatMode(byte[] src, byte[] dest)
    {
        // "0100" followed by the three permission digits and a terminating zero
        dest[0] = (byte)'0';
        dest[1] = (byte)'0' + 1;
        dest[2] = (byte)'0';
        dest[3] = (byte)'0' + 0;
        dest[4] = src[0];
        dest[5] = src[1];
        dest[6] = src[2];
        dest[7] = (byte)0;
    }

    private String userName;
    private String name;
    /**
     * Path of the file on disk; getLength measures it while lastModified is -1.
     */
    private String filePath;
    private String linkName;
    private String groupName;
    private String description;
    private long size;
    /**
     * -1 until set; getLength uses that value to choose between the file on disk and fileLength.
     */
    private long lastModified;
    private long offset;
    private long fileLength;
    private byte[] modeBytes; // formatted from three digits 0-7
    private byte[] extraBytes;
    private InputStream content;
    private byte[] data; // content
    /**
     * Created lazily over data by openDataStream and reused afterwards.
     */
    private InputStream dataStream;

    private boolean directory;
    private boolean enabled;
    private byte[] extraData;
    private OutputStream outputStream;

    /**
     * The entry name is given directly here, not derived from the path as in the single-path
     * constructor.
     */
    public TarEntry(String entryName, String path)
    {
        super();
        streaming = false;
        linked = false;
        userId = 0;
        groupId = -1;
        mode = 0;
        userName = "";
        name = "";
        filePath = "";
        linkName = "";
        groupName = "";
        description = "";
        size = 0;
        lastModified = -1;
        offset = 0;
        fileLength = -1;
        modeBytes = null;
        extraBytes = null;
        content = null;
        data = DEFAULT_DATA;
        dataStream = null;

        directory = false;
        enabled = true;
        extraData = DEFAULT_DATA;
        outputStream = null;
        
        name = entryName;
        filePath = path;
        // Every constructor ends this way, so modeBytes is never null after construction.
        setPermissions("644");
    }

    public TarEntry(String entryName, InputStream stream)
    {
        super();
        streaming = false;
        linked = false;
        userId = 0;
        groupId = -1;
        mode = 0;
        userName = "";
        name = "";
        filePath = "";
        linkName = "";
        groupName = "";
        description = "";
        size = 0;
        lastModified = -1;
        offset = 0;
        fileLength = -1;
        modeBytes = null;
        extraBytes = null;
        content = null;
        data = DEFAULT_DATA;
        dataStream = null;

        directory = false;
        enabled = true;
        extraData = DEFAULT_DATA;
        outputStream = null;
        
        name = entryName;
        content = stream;
        setPermissions("644");
    }

    /**
     * The entry name is the path's last segment; "docs/readme.txt" gives "readme.txt".
     */
    public TarEntry(String path)
    {
        super();
        streaming = false;
        linked = false;
        userId = 0;
        groupId = -1;
        mode = 0;
        userName = "";
        name = "";
        filePath = "";
        linkName = "";
        groupName = "";
        description = "";
        size = 0;
        lastModified = -1;
        offset = 0;
        fileLength = -1;
        modeBytes = null;
        extraBytes = null;
        content = null;
        data = DEFAULT_DATA;
        dataStream = null;

        directory = false;
        enabled = true;
        extraData = DEFAULT_DATA;
        outputStream = null;
        
        filePath = path;
        name = baseName(path);
        setPermissions("644");
    }

    public TarEntry()
    {
        super();
        streaming = false;
        linked = false;
        userId = 0;
        groupId = -1;
        mode = 0;
        userName = "";
        name = "";
        filePath = "";
        linkName = "";
        groupName = "";
        description = "";
        size = 0;
        lastModified = -1;
        offset = 0;
        fileLength = -1;
        modeBytes = null;
        extraBytes = null;
        content = null;
        data = DEFAULT_DATA;
        dataStream = null;

        directory = false;
        enabled = true;
        extraData = DEFAULT_DATA;
        outputStream = null;
        
        setPermissions("644");
    }

    public boolean getEnabled() 
    {
        return enabled;
    }

    public boolean getDirectory()
    {
        return directory;
    }

    public boolean getStreaming()
    {
        return streaming;
    }

    public int getUserId()
    {
        return userId;
    }

    public String getUserName()
    {
        return userName;
    }

    public long getSize()
    {
        return size;
    }

    public String getName()
    {
        return name;
    }

    public long getLastModified()
    {
        return lastModified;
    }

    public int getGroupId()
    {
        return groupId;
    }

    public String getFilePath()
    {
        return filePath;
    }

    /**
     * Until a last-modified time is set, the length is read from the file at filePath, or -1 if it
     * does not exist; after that it is fileLength, which stays -1 unless setFileLength was called.
     */
    public long getLength()
    {
        if (lastModified == -1)
        {
            if (new File(filePath).exists())
            {
                return new File(filePath).length();
            }

            return -1;
        }

        return fileLength;
    }

    public int getMode()
    {
        return mode;
    }

    public long getOffset()
    {
        return offset;
    }

    public InputStream getContent()
    {
        return content;
    }

    public String getLinkName()
    {
        return linkName;
    }

    public String getGroupName()
    {
        return groupName;
    }

    public String getDescription()
    {
        return description;
    }

    public boolean getLinked()
    {
        return linked;
    }

    /**
     * Reads the three digits at offset 4 of the mode bytes, where setPermissions placed them;
     * "755" reads back as "755".
     */
    public String getPermissions()
    {
        return ByteUtil.getString(modeBytes, 4, 3);
    }

    public byte[] getModeBytes()
    {
        return modeBytes;
    }

    public byte[] getExtraBytes()
    {
        return extraBytes;
    }

    public byte[] getData()
    {
        return data;
    }

    public byte[] getExtraData()
    {
        return extraData;
    }

    public String getExtraDataString()
    {
        return ByteUtil.toAscii(ByteUtil.truncate(8, extraData));
    }

    public void setEnabled(boolean value)
    {
        enabled = value;
    }

    public void setDirectory(boolean value)
    {
        directory = value;
    }

    public void setStreaming(boolean value)
    {
        streaming = value;
    }

    public void setUserId(int value)
    {
        userId = value;
    }

    public void setUserName(String value)
    {
        userName = value;
    }

    public void setSize(long value)
    {
        size = value;
    }

    public void setName(String value)
    {
        name = value;
    }

    public void setLastModified(long value)
    {
        lastModified = value;
    }

    public void setGroupId(int value)
    {
        groupId = value;
    }

    public void setOffset(long value)
    {
        offset = value;
    }

    public void setFilePath(String value)
    {
        filePath = value;
    }

    public void setFileLength(long value)
    {
        fileLength = value;
    }

    /**
     * Modes other than 1, 2 and 3 leave the streaming flag as it was.
     */
    public void setMode(int value)
    {
        mode = value;
        if (mode == 1)
        {
            streaming = false;
        }

        if (mode == 2)
        {
            streaming = true;
        }

        if (mode == 3)
        {
            streaming = true;
        }
    }

    public void setLinkName(String value)
    {
        linkName = value;
    }

    public void setContent(InputStream stream)
    {
        content = stream;
    }

    /**
     * null is stored as an empty string.
     */
    public void setGroupName(String value)
    {
        groupName = value == null ? "" : value;
    }

    public void setLinked(boolean value)
    {
        linked = value;
    }

    public void setModeBytes(byte[] value)
    {
        modeBytes = value;
    }

    public void setPermissions(String octalString)
    {
        byte[] octal = ByteUtil.getBytes(octalString);
        // Exactly three bytes, each from 48 to 55 (the ASCII digits 0 to 7), are accepted; "644"
        // and "755" pass while "648", "64" or "0644" raise error 129.
        if (octal.length != 3)
        {
            throw new ProtocolException(129, "Invalid tar permissions format. Must be three digits from 0 to 7.");
        }

        for (int i = 0; i < 3; i++)
        {
            if (octal[i] < 48 || octal[i] > 55)
            {
                throw new ProtocolException(129, "Invalid tar permissions format. Must be three digits from 0 to 7.");
            }
        }

        modeBytes = TarEntry.formatMode(octal);
    }

    public void setExtraBytes(byte[] value)
    {
        extraBytes = value;
    }

    public void setDescription(String value)
    {
        description = value;
    }

    public void setData(byte[] value)
    {
        data = value;
    }

    /**
     * A null argument is ignored, so this setter never makes extraData null.
     */
    public void setExtraData(byte[] value)
    {
        if (value != null)
        {
            extraData = value;
        }
    }

    /**
     * Returns the text after the last slash or backslash, whichever comes later; "a\b/c.txt" gives
     * "c.txt", a path without separators comes back whole and "dir/" gives an empty string.
     */
    public static String baseName(String filePath)
    {
        int index = TarEntry.lastSeparatorIndex(filePath);
        return index == -1 ? filePath : filePath.substring(index + 1);
    }

    protected static int lastSeparatorIndex(String path)
    {
        int lastIndexWin = path.lastIndexOf('\\');
        // Taking the larger index lets both separator styles be mixed in one path.
        return Math.max(path.lastIndexOf('/'), lastIndexWin);
    }

    /**
     * The copy starts from the default constructor, so fields not set below keep its defaults; the
     * content stream and data array are assigned by reference, so both entries share them.
     */
    @Override
    public Object clone() throws CloneNotSupportedException
    {
        TarEntry result =  new TarEntry();
        result.setUserId(this.userId);
        result.setUserName(this.userName);
        result.setSize(this.size);
        result.setName(this.name);
        result.setLastModified(this.lastModified);
        result.setFilePath(this.filePath);
        result.setFileLength(this.fileLength);
        result.setContent(this.content);
        result.setModeBytes(ByteUtil.copy(this.modeBytes));
        result.setDescription(this.description);
        // setMode may change the streaming flag, so streaming is set after it to restore the
        // source's value.
        result.setMode(this.mode);
        result.setGroupName(this.groupName);
        result.setStreaming(this.streaming);
        result.setData(this.data);
        result.setEnabled(this.enabled);
        result.setDirectory(this.directory);
        result.setExtraData(this.extraData);
        return result;
    }

    /**
     * A null or empty data array falls back to the content stream; otherwise one
     * ByteArrayInputStream is made and returned on every later call, so reads continue where the
     * last reader stopped and later setData calls do not change it.
     */
    InputStream openDataStream()
    {
        if ((this.data == null || this.data.length <= 0)) {
            return getContent();
        }

        if (dataStream == null) {
            dataStream = new ByteArrayInputStream(data);
        }

        return dataStream;
    }

		public void setOutputStream(OutputStream stream){
			outputStream = stream;

		}
    public OutputStream getOutputStream(){
			return outputStream;
		}


}
