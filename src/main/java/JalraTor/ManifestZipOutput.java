/*
 * Writes zip archives that carry a META-INF/ directory and a META-INF/MANIFEST.MF entry, and reads
 * the manifest back when scanning. compress finds both entries or inserts the missing ones at the
 * front, sets two pending flags and hands off to the base writer. writeEntry then emits each
 * synthetic entry once, filling an empty manifest with a minimal default, while processEntry
 * routes a set manifest through writeData. The manifest field links these steps and is cleared by
 * reset.
 */
package JalraTor;

import java.io.IOException;

public class ManifestZipOutput extends ArchiveEngine
{
    /**
     * Fixed four-byte extra field attached only to the META-INF/ directory entry when it is
     * written.
     */
    private byte[] extraField;
    private String manifest;
    /**
     * Both flags are set by compress and cleared once writeEntry has emitted the matching
     * synthetic entry, so each is written at most once per run.
     */
    private boolean metaInfPending;
    private boolean manifestPending;

    private void initExtraField()
    {
        this.extraField = new byte[4];
        this.extraField[0] = (byte)0xfe;
        this.extraField[1] = (byte)0xca;
        this.extraField[2] = (byte)0;
        this.extraField[3] = (byte)0;
    }

    public ManifestZipOutput(Object target, Object dataSource)
    {
        super(target, dataSource);
        this.manifest = "";
        this.initExtraField();
        this.setEncoding2("UTF-8");
        // Progress events go to the target itself when it is a DataHandler.
        if (target instanceof DataHandler)
        {
            super.progressListener = (DataHandler)target;
        }
    }

    private byte[] createManifestBytes()
    {
        return ByteUtil.getBytes("Manifest-Version: 1.0\n\n");
    }

    public String getManifest()
    {
        return this.manifest;
    }

    public void setManifest(String path) throws ProtocolException
    {
        // A state of 2 is rejected with error 125, so the manifest can't change during an
        // operation.
        if (((FileArchiver)this).state == 2)
        {
            super.throwError(125, "Component is busy.");
        }
        this.manifest = fromPlatformPath(path);
    }

    /**
     * Every entry is a MimeData, which the casts throughout this class rely on.
     */
    @Override
    protected void createEntry()
    {
        ((FileArchiver)this).entries.add(new MimeData());
    }

    @Override
    public void compress() throws ProtocolException
    {
        if (isBusy())
        {
            super.throwError(125, "Component is busy.");
        }
        int metaInfIndex = -1;
        int manifestIndex = -1;
        // The scan stops once both entries are found; names are compared upper-cased, with or
        // without a leading slash, so meta-inf/manifest.mf also matches.
        for (int i = 0; i < ((FileArchiver)this).entries.size() && (metaInfIndex == -1 || manifestIndex == -1); ++i)
        {
            String entryName = ((MimeData) ((FileArchiver)this).entries.elementAt(i)).getName();
            if (entryName.toUpperCase().equals("META-INF/"))
            {
                metaInfIndex = i;
                continue;
            }
            if (entryName.toUpperCase().equals("/META-INF/"))
            {
                metaInfIndex = i;
                continue;
            }
            if (entryName.toUpperCase().equals("META-INF/MANIFEST.MF"))
            {
                manifestIndex = i;
                continue;
            }
            if (!entryName.toUpperCase().equals("/META-INF/MANIFEST.MF")) continue;
            manifestIndex = i;
        }
        // The manifest is inserted first and the directory afterwards, both at index 0, so the
        // directory ends up ahead; an archive holding only a.txt becomes META-INF/,
        // META-INF/MANIFEST.MF, a.txt.
        if (manifestIndex == -1)
        {
            ((FileArchiver)this).entries.add(0, new MimeData());
            ((MimeData) ((FileArchiver)this).entries.elementAt(0)).setName("META-INF/MANIFEST.MF");
            ((MimeData) ((FileArchiver)this).entries.elementAt(0)).setContent(this.manifest);
            ((MimeData) ((FileArchiver)this).entries.elementAt(0)).setAttributes(32);
            ((MimeData) ((FileArchiver)this).entries.elementAt(0)).setComment("");
            manifestIndex = 0;
        }
        if (metaInfIndex == -1)
        {
            ((FileArchiver)this).entries.add(0, new MimeData());
            ((MimeData) ((FileArchiver)this).entries.elementAt(0)).setName("META-INF/");
            ((MimeData) ((FileArchiver)this).entries.elementAt(0)).setContent("");
            ((MimeData) ((FileArchiver)this).entries.elementAt(0)).setAttributes(16);
            ((MimeData) ((FileArchiver)this).entries.elementAt(0)).setComment("");
            // Inserting the directory at index 0 shifts the manifest entry down by one, so its
            // index must follow.
            ++manifestIndex;
        }
        // A non-empty manifest replaces whatever content the manifest entry already had.
        if (!this.manifest.equals(""))
        {
            ((MimeData) ((FileArchiver)this).entries.elementAt(manifestIndex)).setContent(this.manifest);
        }
        this.metaInfPending = true;
        // With empty content, writeEntry generates the manifest from createManifestBytes instead.
        this.manifestPending = ((MimeData) ((FileArchiver)this).entries.elementAt(manifestIndex)).getContent().equals("");
        super.compress();
    }

    @Override
    public void scan() throws ProtocolException
    {
        // After the base scan fills the entry list, the manifest comes from the first entry named
        // META-INF/MANIFEST.MF in any case, with or without a leading slash; with none it stays
        // empty.
        super.scan();
        this.manifest = "";
        for (int i = 0; i < ((FileArchiver)this).entries.size(); ++i)
        {
            String entryName = ((MimeData) ((FileArchiver)this).entries.elementAt(i)).getName().toUpperCase();
            if (!entryName.equals("META-INF/MANIFEST.MF") && !entryName.equals("/META-INF/MANIFEST.MF")) continue;
            this.manifest = ((MimeData) ((FileArchiver)this).entries.elementAt(i)).getContent();
            break;
        }
    }

    @Override
    protected void writeEntry(int position, ArchiveOutput output) throws IOException, ProtocolException
    {
        String entryName = ((MimeData) ((FileArchiver)this).entries.elementAt(position)).getName().toUpperCase();
        // Only slash-less upper-cased names match, and only while the flag is set, so a second
        // entry of the same name goes through the base writer.
        if (this.metaInfPending && entryName.equals("META-INF/"))
        {
            ((FileArchiver)this).notifyEvent(position, new boolean[]{false});
            this.metaInfPending = false;
            ArchiveEntry entry = new ArchiveEntry("META-INF/");
            entry.setExtraField(this.extraField);
            // Method 8 is deflate in the zip format; this directory entry carries no data, only
            // the extra field and attribute 16.
            entry.setMethod(8);
            entry.touch();
            entry.setAttributes(16);
            output.putNextEntry(entry);
            output.closeEntry();
            ((FileArchiver)this).setPercentComplete(position);
            return;
        }
        if (this.manifestPending && entryName.equals("META-INF/MANIFEST.MF"))
        {
            ((FileArchiver)this).notifyEvent(position, new boolean[]{false});
            this.manifestPending = false;
            ArchiveEntry entry = new ArchiveEntry("META-INF/MANIFEST.MF");
            entry.setMethod(8);
            entry.touch();
            output.putNextEntry(entry);
            // The default manifest holds only the version line followed by a blank line.
            byte[] manifestBytes = this.createManifestBytes();
            output.write(manifestBytes, 0, manifestBytes.length);
            output.closeEntry();
            ((FileArchiver)this).setPercentComplete(position);
            return;
        }
        super.writeEntry(position, output);
    }

    @Override
    protected void processEntry(int position) throws ProtocolException
    {
        String entryName = ((MimeData) ((FileArchiver)this).entries.elementAt(position)).getName().toUpperCase();
        // Applies only when a manifest was set and the run was not aborted; otherwise the entry is
        // processed like any other.
        if ((entryName.equals("META-INF/MANIFEST.MF") || entryName.equals("/META-INF/MANIFEST.MF")) && !this.manifest.equals("") && !((FileArchiver)this).aborted)
        {
            try
            {
                this.writeData(((MimeData) ((FileArchiver)this).entries.elementAt(position)).getContent(), this.manifest, ((FileArchiver)this).entryInfo.getDate(position), ((FileArchiver)this).entryInfo.getEntry(position).isDirectory(), position, ((MimeData) ((FileArchiver)this).entries.elementAt(position)).isCompressed());
            }
            catch (IOException ex)
            {
                super.rethrowError(ex);
            }
            return;
        }
        super.processEntry(position);
    }

    @Override
    public void reset() throws ProtocolException
    {
        // The manifest is cleared through setManifest after the base reset, and the encoding
        // returns to UTF-8.
        super.reset();
        this.setManifest("");
        this.setEncoding2("UTF-8");
    }

    public void setData(byte[] data)
    {
        super.setRawData(data);
    }
}
