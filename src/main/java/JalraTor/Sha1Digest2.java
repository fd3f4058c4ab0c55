/*
 * Computes SHA-1 incrementally. update copies input into a 64-byte block, keeps the message bit
 * count in lengthHigh and lengthLow, and calls processBlock on each full block to fold it into the
 * five state words. finishBytes pads once, appends the 64-bit length and reads the state out as 20
 * big-endian bytes; both throw ProtocolException 702 unless SettingsBase.allowWeakAlgorithms is
 * set.
 */
package JalraTor;

public class Sha1Digest2 extends ByteTransform
{ 
	private static final int[] ROUND_CONSTANTS = 
		{0x5a827999, 0x6ed9eba1, 0x8f1bbcdc, 0xca62c1d6};
	
	private int[] state = new int[20];
	
	private int blockOffset = 0;

	private byte[] block = new byte[64];
	
	/**
	 * Together a 64-bit bit count, high word first, with lengthLow treated as unsigned.
	 */
	private int lengthHigh = 0;
	private int lengthLow = 0;

	private boolean finished = false;
	
	private int[] schedule = new int[80];
	
	public Sha1Digest2()
	{ 
		super.size = 160;
		reset();
	}
	
	/**
	 * Copies every field element by element over the new instance's reset values, so the clone
	 * hashes on independently from the same point.
	 */
	public Object clone() throws CloneNotSupportedException
	{ 
		int idx = 0;
		
		Sha1Digest2 sha = new Sha1Digest2();
		
		for (idx=0;idx<20;idx++)
			sha.state[idx] = this.state[idx];
		
		sha.blockOffset = this.blockOffset;
		
		for (idx=0;idx<this.block.length;idx++) 
			sha.block[idx] = this.block[idx];
		
		sha.lengthHigh = this.lengthHigh;
		sha.lengthLow = this.lengthLow;
		sha.finished = this.finished;

		for (idx=0;idx<this.schedule.length;idx++)
			sha.schedule[idx] = this.schedule[idx];
			
		return sha;
	}
	
	public void reset()
	{ 
		lengthLow = 0;
		lengthHigh = 0;
		blockOffset= 0;

		state[0] = 0x67452301;
		state[1] = 0xefcdab89;
		state[2] = 0x98badcfe;
		state[3] = 0x10325476;
		state[4] = 0xc3d2e1f0;
		
		finished = false;
	}
	
	protected byte[] finishBytes()
	{
		if (!SettingsBase.allowWeakAlgorithms)
			throw new ProtocolException(702, "SHA1 is deprecated.");
	  
		// Pads only once; later calls reuse the final state and return the same digest.
		if (!finished)
		{ 
			padBlock();

			for (int idx=0;idx<64;idx++)
				block[idx] = 0;
			
			lengthLow = 0;
			lengthHigh= 0;
			
			finished = true;
		}
		
		output = new byte[20];
		// Byte idx is taken from word idx/4, most significant byte first: idx 5 is state[1] >>>
		// 16.
		for (int idx=0;idx<20;idx++)
			output[idx] = (byte)( state[idx >>> 2] >>> 8*(3-(idx&3)) );		
		
		return output;
	}
	
	protected void update(byte[] data, int off, int len)
	{
		if (!SettingsBase.allowWeakAlgorithms)
			throw new ProtocolException(702, "SHA1 is deprecated.");
	  
		if (data == null)
			throw new NullParameterException("data");

		while (len > 0)
		{ 
			int chunk = Math.min(len, 64-blockOffset);
			MapUtil.arrayCopy(data, off, block, blockOffset, chunk);

			off += chunk;
			len -= chunk;
			blockOffset += chunk;

			int newLengthLow = lengthLow+chunk*8;

			// Carry out of the unsigned low word: adding at most 512 can only wrap from negative
			// to non-negative, e.g. 0xFFFFFE00 plus 512 gives 0 and lengthHigh grows by one.
			if (lengthLow < 0 && newLengthLow >= 0)
			{ 
				lengthHigh++;
				if (lengthHigh == 0)
					return; //Overflow >:-(;
			}
			lengthLow = newLengthLow;

			if (blockOffset == 64)
				processBlock();
	     }
	}

	private void processBlock()
	{ 
		// pack the 64 input bytes into 16 big-endian words
		for (int idx=0;idx<16;idx++)
		{ 
			// Masks drop the sign extension of Java bytes: 0x80 reads as -128 but yields
			// 0x80000000 in the top position.
			schedule[idx] = block[idx*4] << 24 & 0xff000000;
			schedule[idx] |= block[idx*4+1] << 16 & 0x00ff0000;
			schedule[idx] |= block[idx*4+2] << 8 & 0x0000ff00;
			schedule[idx] |= block[idx*4+3] & 0xff;
		}

		// expand to 80 words
		for (int idx=16;idx<80;idx++)
		{ 
			int v = schedule[idx-3]^schedule[idx-8]^schedule[idx-14]^schedule[idx-16];
			schedule[idx] = (v << 1) | (v >>>31);
		}

		// implement the digest.
		int varA = state[0];
		int varB = state[1];
		int varC = state[2];
		int varD = state[3];
		int varE = state[4];
		int nextA, nextB, f;

		int idx = 0;
		// The four 20-round groups differ only in f and constant (choose, parity, majority,
		// parity); each round rotates A left by 5 and B left by 30.
		for (;idx<20;idx++)
		{ 
			f = (varB&varC)|(~varB&varD);
			nextA = (varA << 5 | varA >>> 27) + f + varE + schedule[idx] + ROUND_CONSTANTS[0];
			nextB = varA;
			varA = nextA;
			varE = varD;
			varD = varC;
			varC = (varB << 30) | (varB >>> 2);
			varB = nextB;
		}
		for (;idx<40;idx++)
		{ 
			f = (varB^varC)^varD;
			nextA = (varA << 5 | varA >>> 27) + f + varE + schedule[idx] + ROUND_CONSTANTS[1];
			nextB = varA;
			varA = nextA;
			varE = varD;
			varD = varC;
			varC = (varB << 30) | (varB >>> 2);
			varB = nextB;
		}
		for (;idx<60;idx++)
		{ 
			f = (varB&varC)|(varB&varD)|(varC&varD);
			nextA = (varA << 5 | varA >>> 27) + f + varE + schedule[idx] + ROUND_CONSTANTS[2];
			nextB = varA;
			varA = nextA;
			varE = varD;
			varD = varC;
			varC = (varB << 30) | (varB >>> 2);
			varB = nextB;
		}
		for (;idx<80;idx++)
		{ 
			f = (varB^varC)^varD;
			nextA = (varA << 5 | varA >>> 27) + f + varE + schedule[idx] + ROUND_CONSTANTS[3];
			nextB = varA;
			varA = nextA;
			varE = varD;
			varD = varC;
			varC = (varB << 30) | (varB >>> 2);
			varB = nextB;
		}

		state[0] += varA;
		state[1] += varB;
		state[2] += varC;
		state[3] += varD;
		state[4] += varE;
		
		blockOffset = 0;
	}

	private void padBlock()
	{ 
		// The 0x80 marker and 8 length bytes fit only from offset 55 or less; at 60 the marker
		// lands at 60, bytes 61 to 63 are zeroed, that block is processed and the length goes into
		// a second, zero-filled block.
		if (blockOffset > 55)
		{ 
			// (byte)-1<<7 is the constant -128, the byte 0x80.
			block[blockOffset++] = (byte)-1<<7;
			while (blockOffset < 64)
				block[blockOffset++] = 0;
			processBlock();
			while (blockOffset < 56)
				block[blockOffset++] = 0;
		}
		else
		{ 
			block[blockOffset++] = (byte)-1<<7;
			while (blockOffset < 56)
				block[blockOffset++] = 0;
		} 
		
	    block[56] = (byte)(lengthHigh >>> 24);
	    block[57] = (byte)(lengthHigh >>> 16);
	    block[58] = (byte)(lengthHigh >>> 8);
	    block[59] = (byte)lengthHigh;
	    block[60] = (byte)(lengthLow >>> 24);
	    block[61] = (byte)(lengthLow >>> 16);
	    block[62] = (byte)(lengthLow >>> 8);
	    block[63] = (byte)lengthLow;
	    
	    processBlock();
	}
}
