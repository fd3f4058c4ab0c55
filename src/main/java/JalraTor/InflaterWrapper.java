/*
 * Wraps a raw deflate Inflater (no zlib header or checksum). It reports bad data as a
 * DriverException2 and remembers how many bytes the last inflate produced.
 */
package JalraTor;

import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

class InflaterWrapper{
	
	private Inflater inflater=null;

	private int lastReadCount=0;
	
	public InflaterWrapper(){
		inflater = new Inflater(true);
	}

	public void setInput(byte[] data, int offset, int length){
		inflater.setInput(data, offset, length);
	}
	
	public int inflate(byte[] data, int offset, int length){
		try{
			lastReadCount=0;
			// Malformed deflate data is reported as a DriverException2.
			lastReadCount=inflater.inflate(data, offset, length);
		}catch(DataFormatException ex){
			lastReadCount=0;
			throw new DriverException2(ex, 104, "Error decoding compressed data.");
		}
		return lastReadCount;
	}
	
	public int getRemaining(){
		// Reports no unread input once the stream is finished, or when the last inflate call
		// produced nothing.
		if(inflater.finished() || lastReadCount==0){
			return 0;
		}
		return inflater.getRemaining();
	}
	

}
