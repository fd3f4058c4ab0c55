/*
 * Holds the probability tables and repeat-distance state for an LZMA-style decoder. reset returns
 * all of them, the four reps and the range decoder to their starting values. LiteralDecoder and
 * LenDecoder are inner classes, so each of their instances belongs to one model object.
 */
package JalraTor;

abstract class LzmaDecoderModel
    {
                

    /**
     * Lengths 2 to 5 map to rows 0 to 3 of posSlot, and any length of 6 or more also maps to row
     * 3; for example, len 4 gives 2 and len 9 gives 3.
     */
    final static int lenToPosState(int len) 
      {
      if (len < 6)
        return len - 2;

      return 3;
      }
            
            
    /**
     * Mask for the low lp bits of a position; an lp of 2 gives 3.
     */
    final int posMask;
    final int[] reps=new int[4];
    final LzmaState rangeDecoder=new LzmaState();
       
    final short[][] isMatch= new short[12][16]; 
    final short[] isRep= new short[12]; 
    final short[] isRepG0= new short[12]; 
    final short[] isRepG1= new short[12]; 
    final short[] isRepG2= new short[12]; 
    final short[][] isRep0Long= new short[12][16]; 
        

    final short[][] posSlot= new short[4][64];   
    /**
     * Ten tables whose sizes double every second entry, from 2 up to 32.
     */
    final short[][] posDecoders=
      {
      new short[2],
      new short[2],
      new short[4],
      new short[4],
      new short[8],
      new short[8],
      new short[16],
      new short[16],
      new short[32],
      new short[32]
      };
         
       
    final short[] align= new short[16];
        
        
    LzmaDecoderModel(int lp)
     {
     posMask=(1<<lp)-1;
     }
        
        
    void reset()
      {
      reps[0] = 0;
      reps[1] = 0;
      reps[2] = 0;
      reps[3] = 0;

      rangeDecoder.reset();

      for(int ix=0;ix<isMatch.length;ix++)
        ShortArrayUtil.fillDefault(isMatch[ix]);

      ShortArrayUtil.fillDefault(isRep);
      ShortArrayUtil.fillDefault(isRepG0);
      ShortArrayUtil.fillDefault(isRepG1);
      ShortArrayUtil.fillDefault(isRepG2);
      
      for(int ix=0;ix<isRep0Long.length;ix++)
        ShortArrayUtil.fillDefault(isRep0Long[ix]);

      for(int ix=0;ix<posSlot.length;ix++)
        ShortArrayUtil.fillDefault(posSlot[ix]);
          
      for(int ix=0;ix<posDecoders.length;ix++)
        ShortArrayUtil.fillDefault(posDecoders[ix]);
        
      ShortArrayUtil.fillDefault(align);
      }
        
        
    abstract class LiteralDecoder
      {
            
      private final int lc;
      private final int lpMask;

      LiteralDecoder(int lc, int lp)
        {
        this.lc = lc;
        this.lpMask = (1 << lp) - 1;
        }


      /**
       * Example with lc 3 and lp 2: prevByte 165 shifted right by 5 gives 5, and pos 6 masked to 2
       * and shifted left by 3 gives 16, so the subcoder is 21.
       */
      final int getSubcoder(int pos, int prevByte)
        {
        // Takes the top lc bits of prevByte plus the low lp bits of pos shifted above them; this
        // needs lc of at most 8.
        return ((prevByte >> (8 - lc)) + ((pos & lpMask) << lc));
        }


      abstract class LiteralProbs
        {
            
        final short[] probs = new short[0x300];
            
            
        void reset()
          {
          ShortArrayUtil.fillDefault(probs);
          }       
        }
       }


     abstract class LenDecoder
      {
      final short[] choice = new short[2];
      final short[][] lowCoder = new short[16][8];
      final short[][] midCoder = new short[16][8];
      final short[] highCoder = new short[256];


      /**
       * Clears the choice table, every row of the low and mid tables, and the high table.
       */
      void reset()
        {
        ShortArrayUtil.fillDefault(choice);

        for(int ix=0;ix<lowCoder.length;ix++)
          ShortArrayUtil.fillDefault(lowCoder[ix]);
        
        for(int ix=0;ix<lowCoder.length;ix++)
          ShortArrayUtil.fillDefault(midCoder[ix]);
      
        ShortArrayUtil.fillDefault(highCoder);
        }
      
    	}
    }
