package JalraTor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

class CompressTask extends CompressionCoder {
	private InputStream input;
	private OutputStream output;
	private byte[] result;
	private int level;
	
	public CompressTask(){
		super(196865L);
		result = null;
		level = 1;
	}
	
	/**
	 * Return the compression properties
	 * 
	 * @return byte[] sequence 
	 */
	@Override
	public byte[] getProperties(){
		// The properties exist only after code() has run; before that an empty array is returned.
		if(result != null){
			return result;
		} else {
			return new byte[0];
		}
	}
	
	/**
	 * set the compression level
	 * 
	 * @param level int value 
	 */
	public void setLevel(int level){
		this.level = level;
	}
	
	/**
	 * Set the input stream source at the given index.
	 * 
	 * @param index the property index
	 * @param inputStream the source to read from
	 */
	@Override
	public void setInProperty(int index, InputStreamSource inputStream){
		super.setInProperty(index, inputStream);
		input = inputStream.getInputStream();
	}
	
	/**
	 * Set the output sink at the given index.
	 * 
	 * @param index the property index
	 * @param sink the sink to write to
	 */
	@Override
	public void setOutProperty(int index, ByteSink6 sink){
		super.setOutProperty(index, sink);
		output = sink.getStream();
	}
	
	/**
	 * Compress the input stream into the output stream.
	 */
	@Override
	public void code(){
		long inSize  = getInProperty(0).getLength();
		long outSize = getOutProperty(0).getPosition();
		
		// An output position of 0 is passed as -1.
		if( outSize==0 ){
			outSize = -1;
		}
		
		try {
			LzmaEncoder compressor = new LzmaEncoder();
			configure(compressor);
			
			compressor.code(input, output, inSize, outSize, null);
			
			try {
				ByteArrayOutputStream os = new ByteArrayOutputStream();
				compressor.writeCoderProperties(os);
				result = os.toByteArray();
			} catch (IOException e){
				throw new ProtocolException(e);
			}
		} catch (IOException e){
			throw new ProtocolException(e);
		}
	}
	
	/**
	 * Level 1 or lower uses a 256 KiB dictionary, level 2 uses 1 MiB, level 3 16 MiB, level 4 32
	 * MiB, and level 5 or higher 64 MiB; levels 4 and up use 64 fast bytes instead of 32.
	 */
	private void configure(LzmaEncoder compressor){
		int dictionarySize=1 << 18;
		int fastBytes = 32;
		if( level <= 1){
			dictionarySize = 1 << 18;
		} else if( level == 2 ){
			dictionarySize = 1 << 20;
		} else if( level == 3 ){
			dictionarySize = 1 << 24;
		} else if( level == 4 ){
			dictionarySize = 1 << 25;
			fastBytes=64;
		} else {
			dictionarySize = 1 << 26;
			fastBytes=64;
		}

		compressor.setDictionarySize(dictionarySize);
		compressor.setNumFastBytes(fastBytes);
	}
	
}
