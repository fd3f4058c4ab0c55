/*
 * Builds an archive entry's coder pipeline from per-entry channel settings. It adds a compression
 * coder chosen by method, a leading extra coder for the executable-type files isBinaryFile lists,
 * and an optional AES stream. AES keys are kept on the channel by name, so entries that share a
 * key name share one key, which is derived on first use.
 */
package JalraTor;

class ContentWriter {
    public static void encodeBody(ArchiveEntry info, DataChannel2 channel, SegmentTable layout) {
        int method = channel.skip(info.index);
        CompressionCoder coder = null;
        // The value from channel.skip(info.index) picks the coder; method 5 and the default case
        // also take a level from getStatus.
        switch (method) {
            case 1:
                coder = new CompressionStream(true);
                break;
            case 2:
                coder = new DecompressionStream(true, 3L);
                break;
            case 3:
                coder = new PassThroughCoder();
                break;
            case 4:
                coder = new FilterCoder(true);
                break;
            case 5:
                DeflateResultProcessor deflate = new DeflateResultProcessor();
                deflate.setLevel(channel.getStatus(info.index));
                coder = deflate;
                break;
            case 6:
                break;
            default:
                CompressTask compressTask = new CompressTask();
                compressTask.setLevel(channel.getStatus(info.index));
                coder = compressTask;
                break;
        }
        layout.pipeline.add(coder);
        // The binary-filter coder is inserted at index 0, ahead of the compressor, and only for
        // the listed extensions.
        if (channel.usesBinaryFilter() && isBinaryFile(info)) {
            DecompressionStream header = new DecompressionStream(true, 50528515L);
            layout.pipeline.insert(header, 0);
        }
        if (channel.hasPending(info.index)) {
            String value = channel.keyAt(info.index);
            if (value != null && value.length() > 0) {
                AesEncryptionStream cipher = new AesEncryptionStream(true);
                cipher.setName(value);
                layout.pipeline.add(cipher);
                info.encrypted = true;
                // A stored key is reused. Otherwise a key is derived and stored under the name for
                // later entries, and a CryptoException is rethrown as ProtocolException.
                byte[] bytes = channel.getBlob(value);
                if (bytes != null && bytes.length > 0) {
                    cipher.setKey(bytes);
                } else {
                    try {
                        cipher.deriveKey();
                    } catch (CryptoException ex) {
                        throw new ProtocolException(ex);
                    }
                    channel.putBlob(value, cipher.getKey());
                }
            }
        }
    }

    private static boolean isBinaryFile(ArchiveEntry info) {
        // Lower-casing first makes the extension check case-insensitive, so "SETUP.EXE" matches.
        String name = info.fileName.toLowerCase();
        return name.endsWith(".exe") || name.endsWith(".dll") || name.endsWith(".ocx") || name.endsWith(".sfx") || name.endsWith(".sys");
    }
}
