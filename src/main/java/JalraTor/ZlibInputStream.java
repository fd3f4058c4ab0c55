/*
 * Reads a zlib stream: it checks the two-byte header, passes body reads to the block decoder while
 * feeding an Adler-32 checksum, and compares the four footer bytes with that checksum on close.
 * The header is read at construction or, if deferred, before the first read.
 */
package JalraTor;

import java.io.IOException;
import java.io.InputStream;

public class ZlibInputStream extends BlockInputStream {
	private static int CHECKSUM_LENGTH = 4;
	private boolean headerRead = false;
	private Adler32Checksum adler;

	public ZlibInputStream(InputStream in) throws IOException {
		this(in, true);
	}

	public ZlibInputStream(InputStream in, boolean readHeader) throws IOException {
		super(in, new DecoderBase(), 4096);
		adler = new Adler32Checksum();
		if(readHeader){
			readHeader();
		}
	}

	public void readHeader() throws IOException{
		int cmf_flg1 = source.read();
		if(cmf_flg1 == -1){
			throw new IOException("The ZLIB header is invalid.");
		}
		int cmf_flg2 = source.read();
		if(cmf_flg2 == -1){
			throw new IOException("The ZLIB header is invalid.");
		}
		// The low four bits of the first byte must be 8, which means deflate; a first byte above
		// 127 means a window larger than 32 KB.
		if((cmf_flg1 & 0xF) != 8){
			throw new IOException("Unsupported compression algorithm, or stream is not in zlib format.");
		}
		if(cmf_flg1 > 127){
			throw new IOException("Unsupported LZ77 window size.");
		}
		// The 0x20 flag bit marks a preset dictionary.
		if((cmf_flg2 & 0x20) == 0x20){
			throw new IOException("Dictionaries are not supported.");
		}
		// Example: header bytes 0x78 0x9C give 0x789C = 30876 = 31 * 996, which passes.
		if(((cmf_flg1 << 8) + cmf_flg2) % 31 != 0){
			throw new IOException("FCHECK value is incorrect.");

		}
		// The two header bytes count toward the stream position.
		this.position += 2;
		headerRead = true;
	}
	
	/** 
	* Set whether the header bytes count as already read.
	* @param value if false, the next read parses the header bytes first.
	*/
	public void setHeaderRead(boolean value){
		this.headerRead = value;
	}
	
	@Override
	public int read(byte[] b, int offset, int length) throws IOException {
		if(!headerRead){
			readHeader();
		}
		int numRead = super.read(b, offset, length);
		if (numRead > 0) {
			// Only bytes actually returned are added to the checksum, so a read that returns 0 or
			// -1 leaves it unchanged.
			adler.write(b, offset, numRead);
		}
		return numRead;
	}

	@Override
	protected void onClose() throws IOException{
		byte[] gotCheckSum = readFooter(CHECKSUM_LENGTH);
		byte[] checkSum = adler.toBytes();
		// now compare to expected checksum
		for (int x = 0; x < gotCheckSum.length; x++) {
			if (gotCheckSum[x] != checkSum[x]) {
				throw new ProtocolException(127,"The Adler-32 checksum is incorrect.");
			}
		}
		
		
	}

}
