/*
 * Holds one file's attributes and converts them to and from a PacketBuffer3 for a given protocol
 * version. A flags bit mask says which fields are present. The reading constructor and write walk
 * the fields in the same order and choose the layout by version. Below 4, user and group travel as
 * numeric ids and times as 32-bit values. From 4 on there is a type byte, names are strings and
 * times are 64-bit. Version 5 adds a device number and 6 adds further fields. Stored times are the
 * wire values multiplied by timeScale.
 */
package JalraTor;

public class Processor implements Cloneable
{

    /**
     * Bit mask of the fields present, as read or as to be written; write reduces it to what the
     * chosen version allows.
     */
    int flags;

    /**
     * Defaults to 1; 2 marks a directory and 3 a symbolic link, both in the reader and in
     * getPermissionString.
     */
    int type;

    boolean directory;

    boolean symlink;

    long size;

    long creationTime;

    String userName;

    String groupName;

    int mode;

    long modifiedTime;

    /**
     * The extra ints travel only with flag 0x100, each next to its matching 64-bit time, from
     * version 4 on.
     */
    int modifiedTimeExtra;

    long accessTime;

    int accessTimeExtra;

    long changeTime;

    int changeTimeExtra;

    String linkTarget;

    int deviceMajor;

    int deviceMinor;

    int attributes;

    String comment;

    int priority;

    String label;

    /**
     * Empty attributes: no flags, type 1, zero numbers and empty strings.
     */
    Processor()
    {
        flags = 0;
        type = 1;
        directory = false;
        symlink = false;
        size = 0L;
        creationTime = 0L;
        userName = "";
        groupName = "";
        mode = 0;
        modifiedTime = 0L;
        modifiedTimeExtra = 0;
        accessTime = 0L;
        accessTimeExtra = 0;
        changeTime = 0L;
        changeTimeExtra = 0;
        linkTarget = "";
        deviceMajor = 0;
        deviceMinor = 0;
        attributes = 0;
        comment = "";
        priority = 0;
        label = "";
    }

    Processor(PacketBuffer3 buf, int ver)
    {
        // Defaults are set first, so every field whose flag is absent keeps them.
        flags = 0;
        type = 1;
        directory = false;
        symlink = false;
        size = 0L;
        creationTime = 0L;
        userName = "";
        groupName = "";
        mode = 0;
        modifiedTime = 0L;
        modifiedTimeExtra = 0;
        accessTime = 0L;
        accessTimeExtra = 0;
        changeTime = 0L;
        changeTimeExtra = 0;
        linkTarget = "";
        deviceMajor = 0;
        deviceMinor = 0;
        attributes = 0;
        comment = "";
        priority = 0;
        label = "";
        flags = buf.readInt();
        if(ver >= 4)
        {
            type = buf.readByte();
            directory = type == 2;
            symlink = type == 3;
        }
        if((flags & 1) == 1)
            size = buf.readLong();
        if(ver >= 6 && (flags & 0x400) == 1024)
            creationTime = buf.readLong();
        // Before version 4, user and group arrive as ints and are stored as decimal text, so 1000
        // becomes "1000"; from 4 on they are strings under flag 0x80.
        if(ver < 4)
        {
            if((flags & 2) == 2)
            {
                userName += buf.readInt();
                groupName += buf.readInt();
            }
        } else
        if((flags & 0x80) == 128)
        {
            userName = buf.readString();
            groupName = buf.readString();
        }
        if((flags & 4) == 4)
        {
            mode = buf.readInt();
            if(ver < 4)
            {
                // Older versions carry no type byte, so directory and symlink come from the
                // file-type bits of mode: 0x4000 for directories and 0xA000 for links.
                directory = (mode & 0xf000) == 16384;
                symlink = (mode & 0xf000) == 40960;
            }
        }
        if(ver < 4)
        {
            if((flags & 8) == 8)
            {
                // Wire times are multiplied by timeScale; with the default 1000, a wire value of 5
                // is stored as 5000, and write divides it back.
                modifiedTime = (long)buf.readInt() * timeScale;
                changeTime = (long)buf.readInt() * timeScale;
            }
        } else
        {
            if((flags & 8) == 8)
            {
                modifiedTime = buf.readLong() * timeScale;
                if((flags & 0x100) == 256)
                    modifiedTimeExtra = buf.readInt();
            }
            if((flags & 0x10) == 16)
            {
                accessTime = buf.readLong() * timeScale;
                if((flags & 0x100) == 256)
                    accessTimeExtra = buf.readInt();
            }
            if((flags & 0x20) == 32)
            {
                changeTime = buf.readLong() * timeScale;
                if((flags & 0x100) == 256)
                    buf.readInt();
            }
            // Flag 0x8000 carries a time this class does not keep; it is read only to move past
            // it.
            if((flags & 0x8000) == 32768)
            {
                buf.readLong();
                if((flags & 0x100) == 256)
                    buf.readInt();
            }
        }
        if(ver >= 4 && (flags & 0x40) == 64)
            linkTarget = buf.readString();
        if(ver >= 5 && (flags & 0x200) == 512)
        {
            deviceMajor = buf.readInt();
            if(ver >= 6)
                deviceMinor = buf.readInt();
        }
        if(ver >= 6)
        {
            if((flags & 0x800) == 2048)
                attributes = buf.readByte();
            if((flags & 0x1000) == 4096)
                comment = buf.readString();
            if((flags & 0x2000) == 8192)
                priority = buf.readInt();
            if((flags & 0x4000) == 16384)
                label = buf.readString();
        }
        // The top bit announces a count of string pairs, which are read and discarded.
        if((flags & 0x80000000) == 0x80000000)
        {
            int extraItems = buf.readInt();
            for(int i = 0; i < extraItems; i++)
            {
                buf.readString();
                buf.readString();
            }

        }
    }

    public void write(PacketBuffer3 buf, int ver)
    {
        // keep only the flags the given protocol version understands
        int flags2 = ver < 6 ? ver < 5 ? ver < 4 ? flags & 0xf : flags & 0x1fd : flags & 0x3fd : flags & 0x7bfd;
        // Example: flags 0x80000005 at version 3 become 5, so only size and mode follow. No
        // version keeps 0x400, 0x8000 or the top bit, so creation time and extra pairs are never
        // written.
        buf.writeInt(flags2);
        if(ver >= 4)
            buf.writeByteValue(type);
        if((flags2 & 1) == 1)
            buf.writeLong(size);
        if(ver < 4)
        {
            if((flags2 & 2) == 2)
            {
                // Empty names are replaced with "0" in the fields themselves, so write changes
                // this object; a name that is not numeric is sent as 0.
                if(userName.length() == 0)
                    userName = "0";
                if(groupName.length() == 0)
                    groupName = "0";
                try
                {
                    buf.writeInt(Integer.parseInt(userName));
                }
                catch(Exception e)
                {
                    buf.writeInt(0);
                }
                try
                {
                    buf.writeInt(Integer.parseInt(groupName));
                }
                catch(Exception e)
                {
                    buf.writeInt(0);
                }
            }
        } else
        if((flags2 & 0x80) == 128)
        {
            buf.writeString(userName);
            buf.writeString(groupName);
        }
        if((flags2 & 4) == 4)
            buf.writeInt(mode);
        if(ver < 4)
        {
            if((flags2 & 8) == 8)
            {
                // Dividing by timeScale truncates, so 5999 at the default scale is sent as 5.
                buf.writeInt((int)(modifiedTime / timeScale));
                buf.writeInt((int)(changeTime / timeScale));
            }
        } else
        {
            if((flags2 & 8) == 8)
            {
                buf.writeLong(modifiedTime / timeScale);
                if((flags2 & 0x100) == 256)
                    buf.writeInt(modifiedTimeExtra);
            }
            if((flags2 & 0x10) == 16)
            {
                buf.writeLong(accessTime / timeScale);
                if((flags2 & 0x100) == 256)
                    buf.writeInt(accessTimeExtra);
            }
            if((flags2 & 0x20) == 32)
            {
                buf.writeLong(changeTime / timeScale);
                if((flags2 & 0x100) == 256)
                    buf.writeInt(changeTimeExtra);
            }
        }
        if(ver >= 4 && (flags2 & 0x40) == 64)
            buf.writeString(linkTarget);
        if(ver >= 5 && (flags2 & 0x200) == 512)
        {
            buf.writeInt(deviceMajor);
            if(ver >= 6)
                buf.writeInt(deviceMinor);
        }
        if(ver >= 6)
        {
            if((flags2 & 0x800) == 2048)
                buf.writeByteValue(attributes);
            if((flags2 & 0x1000) == 4096)
                buf.writeString(comment);
            if((flags2 & 0x2000) == 8192)
                buf.writeInt(priority);
            if((flags2 & 0x4000) == 16384)
                buf.writeString(label);
        }
    }

    /**
     * Starts from "-rwxrwxrwx", sets the first character to d or l (bytes 100 and 108), and
     * replaces with '-' (45) each permission whose mode bit is clear. The mask runs from octal
     * 0400 down to 1 across positions 1 to 9, so mode 0755 on a directory gives drwxr-xr-x. The
     * link check runs second, so it wins when both apply.
     */
    public String getPermissionString()
    {
        byte data[] = ByteUtil.toBytes("-rwxrwxrwx");
        if(directory || getType() == 2)
            data[0] = 100;
        if(symlink || getType() == 3)
            data[0] = 108;
        int mask = 256;
        for(int i = 1; mask > 0; i++)
        {
            if((mask & mode) != mask)
                data[i] = 45;
            mask /= 2;
        }

        return ByteUtil.fromBytes(data);
    }

    public int getFlags()
    {
        return flags;
    }

    public void setFlags(int flags)
    {
        this.flags = flags;
    }

    public long getModifiedTime()
    {
        return modifiedTime;
    }

    public void setModifiedTime(long modifiedTime)
    {
        this.modifiedTime = modifiedTime;
    }

    public int getModifiedTimeExtra()
    {
        return modifiedTimeExtra;
    }

    public void setModifiedTimeExtra(int modifiedTimeExtra)
    {
        this.modifiedTimeExtra = modifiedTimeExtra;
    }

    public String getLinkTarget()
    {
        return linkTarget;
    }

    public void setLinkTarget(String linkTarget)
    {
        this.linkTarget = linkTarget;
    }

    public long getCreationTime()
    {
        return creationTime;
    }

    public void setCreationTime(long creationTime)
    {
        this.creationTime = creationTime;
    }

    public int getDeviceMajor()
    {
        return deviceMajor;
    }

    public void setDeviceMajor(int deviceMajor)
    {
        this.deviceMajor = deviceMajor;
    }

    public int getDeviceMinor()
    {
        return deviceMinor;
    }

    public void setDeviceMinor(int deviceMinor)
    {
        this.deviceMinor = deviceMinor;
    }

    public long getAccessTime()
    {
        return accessTime;
    }

    public void setAccessTime(long accessTime)
    {
        this.accessTime = accessTime;
    }

    public int getAccessTimeExtra()
    {
        return accessTimeExtra;
    }

    public void setAccessTimeExtra(int accessTimeExtra)
    {
        this.accessTimeExtra = accessTimeExtra;
    }

    public long getSize()
    {
        return size;
    }

    public void setSize(long size)
    {
        this.size = size;
    }

    public int getType()
    {
        return type;
    }

    public void setType(int type)
    {
        this.type = type;
    }

    public String getGroupName()
    {
        return groupName;
    }

    public void setGroupName(String groupName)
    {
        this.groupName = groupName;
    }

    public boolean isDirectory()
    {
        return directory;
    }

    public boolean isSymlink()
    {
        return symlink;
    }

    public int getPriority()
    {
        return priority;
    }

    public void setPriority(int priority)
    {
        this.priority = priority;
    }

    public String getLabel()
    {
        return label;
    }

    public void setLabel(String label)
    {
        this.label = label;
    }

    public String getComment()
    {
        return comment;
    }

    public void setComment(String comment)
    {
        this.comment = comment;
    }

    public long getChangeTime()
    {
        return changeTime;
    }

    public void setChangeTime(long changeTime)
    {
        this.changeTime = changeTime;
    }

    public int getChangeTimeExtra()
    {
        return changeTimeExtra;
    }

    public void setChangeTimeExtra(int changeTimeExtra)
    {
        this.changeTimeExtra = changeTimeExtra;
    }

    public String getUserName()
    {
        return userName;
    }

    public void setUserName(String userName)
    {
        this.userName = userName;
    }

    public int getMode()
    {
        return mode;
    }

    public void setMode(int mode)
    {
        this.mode = mode;
    }

    /**
     * Octal text of mode, e.g. 493 gives "755".
     */
    public String getOctalMode()
    {
        return Integer.toOctalString(mode);
    }

    /**
     * Null or empty text gives 0; text that is not octal makes parseInt throw
     * NumberFormatException.
     */
    public void setOctalMode(String octalMode)
    {
        if(ByteUtil.isNullOrEmpty(octalMode))
            mode = 0;
        else
            mode = Integer.parseInt(octalMode, 8);
    }

    public int getAttributes()
    {
        return attributes;
    }

    public void setAttributes(int attributes)
    {
        this.attributes = attributes;
    }

    /**
     * A field-by-field copy from Object.clone, so string fields are shared between the copies.
     */
    @Override
    public Object clone() throws CloneNotSupportedException
    {
        return super.clone();
    }

    /**
     * Public, mutable and shared by all instances; changing it between a read and a write changes
     * how stored times map to wire values.
     */
    public static long timeScale = 1000L;
}
