/*
 * Base for coders that hold a coder description plus a list of input sources and a list of output
 * sinks. The description's majorVersion fixes the input count and its minorVersion the output
 * count. Subclasses implement code and may override the property and read-only hooks. createCoder
 * is the factory: it picks a subclass from the id held in the description's dictionarySize and the
 * output flag, then passes the description's property bytes to the new coder.
 */
package JalraTor;

abstract class CompressionCoder {
    private LzmaProperties coderInfo;
    /**
     * Input slots, resized by setCoderInfo to the description's majorVersion.
     */
    protected InputStreamList inProperties = new InputStreamList();
    /**
     * Output slots, resized by setCoderInfo to the description's minorVersion.
     */
    protected SectionList outProperties = new SectionList();
    protected String name;

    protected CompressionCoder(LzmaProperties info) {
        this.setCoderInfo(info);
    }

    /**
     * Looks the description up by id and throws ProtocolException when no description exists for
     * it.
     */
    protected CompressionCoder(long coderId) {
        LzmaProperties coder = LzmaProperties.fromSize(coderId);
        if (coder == null) {
            throw new ProtocolException("Not supported coder id:" + coderId);
        } else {
            this.setCoderInfo(coder);
        }
    }

    /**
     * Changing the description resizes both slot lists, so it must be called before any in or out
     * slot is set.
     */
    public void setCoderInfo(LzmaProperties info) {
        this.coderInfo = info;
        this.outProperties.setCount(info.minorVersion);
        this.inProperties.setCount(info.majorVersion);
    }

    public LzmaProperties getCoderInfo() {
        return this.coderInfo;
    }

    public void setInProperty(int index, InputStreamSource value) {
        this.inProperties.set(index, value);
    }

    public void setOutProperty(int index, ByteSink6 value) {
        this.outProperties.set(index, value);
    }

    public ByteSink6 getOutProperty(int index) {
        return this.outProperties.get(index);
    }

    public InputStreamSource getInProperty(int index) {
        return this.inProperties.get(index);
    }

    public abstract void code() throws ProtocolException;

    /**
     * Fails when a sink reports a position beyond its size: position 10 with size 8 throws, while
     * a position of 0 is never checked.
     */
    public void checkProperties() {
        for(int i = 0; i < this.outProperties.size(); ++i) {
            ByteSink6 buffer = this.outProperties.get(i);
            long op = buffer.getPosition();
            if (op > 0L && buffer.size() < op) {
                throw new ProtocolException("Code error");
            }
        }
    }

    /**
     * Default of no property bytes; subclasses with properties override this and setProperties.
     */
    public byte[] getProperties() {
        return new byte[0];
    }

    public void setProperties(byte[] coderInfo) {
    }

    public boolean isReadOnly() {
        return false;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Returns the size of the output slot list; 1 is returned only when that list is null.
     */
    public int getOutputCount() {
        return outProperties != null ? outProperties.size() : 1;
    }

    /**
     * The output flag selects between two coders for ids 196865 and 33, and is passed on for
     * several others. Id 197633, and any id not listed, leaves the result null, so callers must
     * handle null. setProperties runs only on a created coder.
     */
    public static CompressionCoder createCoder(LzmaProperties coder, boolean output) {
        CompressionCoder result = null;

        if(196865L == coder.dictionarySize) {
            if (output) {
                result = new CompressTask();
            } else {
                result = new StreamTransferTask();
            }
        } else if(33L == coder.dictionarySize) {
            if (output) {
                result = new DeflateResultProcessor();
            } else {
                result = new Lzma2Decompressor();
            }
        } else if(197633L == coder.dictionarySize) {
            // no coder is created for this id
        } else if(50528515L == coder.dictionarySize) {
            result = new DecompressionStream(output, coder);
        } else if(3L == coder.dictionarySize) {
            result = new DecompressionStream(output, coder);
        } else if(262658L == coder.dictionarySize) {
           result = new CompressionStream(output);
        } else if(0L == coder.dictionarySize) {
            result = new PassThroughCoder();
        } else if(262408L == coder.dictionarySize) {
            result = new FilterCoder(output);
        } else if(116459265L == coder.dictionarySize) {
            result = new AesEncryptionStream(output);
        }

        if(result != null) {
            result.setProperties(coder.properties);
        }

        return result;
    }
}
