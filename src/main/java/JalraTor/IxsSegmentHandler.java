package JalraTor;

/**
 * Handles the four envelope segments IXS, TXS, TXE and IXE; each has one Segment2 definition built
 * once in the constructor and reused for every call.
 */
class IxsSegmentHandler extends AbstractEdiDialect
{
   private Segment2 interchangeHeader = new Segment2();
   private Segment2 transactionHeader = new Segment2();
   private Segment2 transactionTrailer = new Segment2();
   private Segment2 interchangeTrailer = new Segment2();
   
   public IxsSegmentHandler()
   {
      super();
      // Keywords must be set before the definitions are built, since both are keyed by the same
      // segment ids.
      this.initSegmentIds();
      this.initSegmentDefinitions();
   }

   /**
    * Resets the settings associated with the dialect
    */
   @Override
   public void resetSettings()
   {
      super.resetSettings();
   }

   /**
    * gets the dialect identifier
    * @return the dialect id
    */
   @Override
   public int getDialectId()
   {
      return 4;
   }
   
   /**
    * sets the default values for the delimiters
    * @param delims the delimiters to set
    */
   @Override
   public void initOptions(DelimiterSettings delims)
   {
      // All delimiters are zero, so this dialect writes no field, segment, repetition, component
      // or release separators.
      delims.setFieldSeparator((char)0);
      delims.setSegmentTerminator((char)0);
      delims.setRepetitionSeparator((char)0);
      delims.setComponentSeparator((char)0);
      delims.setReleaseChar((char)0);
   }
   
   /**
    * gets the interchange control number; this dialect gives none
    * @param header the interchange header
    * @return always an empty string
    */
   @Override
   public String getInterchangeControlNumber(Segment header)
   {
      return "";
   }
   
   /**
    * gets the group control number; this dialect has no groups
    * @param header the group header
    * @return always an empty string
    */
   @Override
   public String getGroupControlNumber(Segment header)
   {
      return "";
   }
   
   /**
    * gets the transaction control number, the third TXS element
    * @param header the transaction header
    * @return the transaction control number
    */
   @Override
   public String getTransactionControlNumber(Segment header)
   {
      return header.getValue(2);
   }
      
   /**
    * gets the values representation of a field.
    * @param value the element to get the value from
    * @return the values value
    */
   @Override
   public String getValueText(Segment value)
   {
      return "";
   }
   
   @Override
   public String getTransactionType(Segment value)
   {
      return value.getElement(0).getValue();
   }
   
   @Override
   public void checkSegment(Segment value)
   {
      // TXS starts a transaction and takes its name from element 1; TXE clears it again.
      if ("TXS".equals(value.getSegmentName()))
      {
         this.setName(value.getElement(1).getValue());
      }
      else if (StringUtils3.equals(value.getSegmentName(), "TXE"))
      {
         this.setName("");
      }
      else if (!("IXS".equals(value.getSegmentName()) || "TXE".equals(value.getSegmentName())))
      {
         // Only segments other than IXS and TXE with a schema reach here; a single element against
         // a multi-field schema means the raw line has not yet been split.
         Segment2 seg = value.getSchema();
         
         if (seg != null && value.getElementCount() == 1 && seg.getFieldCount() > 1)
         {
            //
            // this is a parsed input segment which will have all of the content in 1 element.
            // we need to spread it onto multiple controls
            
            String segdata = value.getElement(0).getCurrentValue();
               
            for (int ix = 0; ix < seg.getFieldCount(); ++ix)
            {
               SdeElement elem = (SdeElement)seg.getField(ix);
               ElementField elemval;
               String setval;
               
               // Adds the missing element so that every schema field gets a slot; the
               // single-element case grows by one per pass.
               if (value.getElementCount() == ix)
                  value.addElement(new ElementField());
                  
               elemval = value.getElement(ix);
               
               // Cuts fixed-width slices by each field's max length; for example "ABC12" over
               // fields of 3 and 2 gives "ABC" and "12".
               if (segdata.length() > elem.getMaxLength())
               {
                  setval = segdata.substring(0, elem.getMaxLength());
                  segdata = segdata.substring(elem.getMaxLength());
               }
               else
               {
                  // A short or used-up remainder is padded with spaces to the full field width, so
                  // later fields come out as all blanks.
                  StringBuilder sb = new StringBuilder(segdata);
                  
                  appendRepeated(elem.getMaxLength() - segdata.length(), ' ', sb);
                  
                  setval = sb.toString();
                  segdata = "";
               }
               
               elemval.setCurrentValue(setval);
            }
         }
      }
   }

   /**
    * determines whether the dialect reads repetitions
    * @return true if repetitions are read
    */
   @Override
   public boolean supportsRepetitions() { return false; }
   
   /**
    * determines if the formatter supports the order by clause
    * @return true if order by clause is supported
    */
   @Override
   public boolean supportsOrderBy() { return false; }
   
   /**
    * determines if the formatter supports the group by clause
    * @return true if group by clause is supported
    */
   @Override
   public boolean supportsGroupBy() { return false; }
   
   /**
    * determines if the formatter supports the having clause
    * @return true if having clause is supported
    */
   @Override
   public boolean supportsHaving() { return false; }

   /**
    * determines if the formatter allows the distinct keyword to immediately follow 
    * the select keyword
    * @return returns true if the keyword immediately follows
    */
   @Override
   public boolean supportsDistinct() { return false; }
   
   /**
    * determines if the trailers repeat the control 
    * number of their header.
    * @return true if the trailers carry the control 
    * number
    */
   @Override
   public boolean trailersCarryControlNumber() { return false; }
   
   /**
    * gets the length at which a line is broken, that of a segment id
    * @return the maximum line length
    */
   @Override
   public int getMaxLineLength() { return 3; }
   
   /**
    * parses the interchange header; this dialect reads none
    * @param pair the row/column pair to use
    * @param data the start of the document
    * @return always null
    */
   @Override
   public Segment parseHeader(IntPair2 pair, String data) throws ProtocolException
   {
      return null;
   }
   
   @Override
   public Segment2 getSegmentDefinition(String str)
   {
      // Maps a segment id to its shared definition; any other id gives null.
      if ("IXS".equals(str))
         return interchangeHeader;
      else if ("TXS".equals(str))
         return transactionHeader;
      else if ("TXE".equals(str))
         return transactionTrailer;
      else if ("IXE".equals(str))
         return interchangeTrailer;
      else
         return null;
   }
   
   /**
    * gets the character to be used as a quote for delimiting
    * @return the character to be used as a quote for delimiting
    */
   @Override
   public String getQuoteChar() { return ""; }
   
   /**
    * gives the interchange header its IXS definition
    * @param value the segment to write
    */
   @Override
   public void writeInterchangeHeader(Segment value)
   {
      value.setSchema(this.interchangeHeader);
   }
   
   /**
    * writes no group header; this dialect has no groups
    * @param value the segment to write
    */
   @Override
   public void writeGroupHeader(Segment value)
   {
   }
   
   @Override
   public void writeTransactionHeader(DataModel docType, String currentTableName, Segment value)
   {
      //
      // bind the document to the three edi segments
      
      if (value.getElementCount() == 1)
      {
         // single value means this is an interchange header, we will have to parse out
         // the value ...
         
         String returnval = "";
         ElementField element = value.getElement(0);
         String segDataVal = element.getCurrentValue();
         int idx = 0;
         
         // skip any leading cr or lf characters
         
         while (idx < segDataVal.length() && (segDataVal.charAt(idx) == '\r' || segDataVal.charAt(idx) == '\n'))
            ++idx;
         
         // segment name and terminator is already out of the segment, starting position is for
         // the defining element
         
         if (idx >= 0 && segDataVal.length() >= idx + 3 + 2)
         {
            this.setName(segDataVal.substring(idx + 3, idx + 3 + 2));
            
            if (segDataVal.length() >= idx + 33)
               returnval = segDataVal.substring(idx + 28, idx + 28 + 5);
            else
               returnval = "";
         }
         
         // Slots 0..2 are always written, with an empty return value when the line is too short.
         value.setValue(0, currentTableName);
         value.setValue(1, this.getName());
         value.setValue(2, returnval);
      }
      else
      {
         value.setSchema(this.transactionHeader);
      }
      
      // The transaction header is written on both branches.
      this.transactionHeader.bindModel(docType);
   }
   
   /**
    * gives the transaction trailer its TXE definition
    * @param docType the document being written
    * @param header the transaction header
    * @param trailer the trailer to write
    * @param count the number of segments, which is not written
    */
   @Override
   public void writeTransactionTrailer(DataModel docType, Segment header, Segment trailer, int count)
   {
      trailer.setSchema(this.transactionTrailer);
   }
   
   @Override
   public void writeInterchangeTrailer(Segment value, Segment trailer, int count)
   {
      trailer.setSchema(this.interchangeTrailer);
   }
   
   /**
    * checks no control number; this dialect's headers need none
    * @param value the header to check
    */
   @Override
   public void checkControlNumber(Segment value)
   {
   }
   
   private void initSegmentIds()
   {
      // The empty strings hold positions in the keyword table that this dialect does not use.
      this.keywords = new String[] {"IXS", "", "TXS", "TXE", "", "IXE"};
   }
   
   private void initSegmentDefinitions()
   {
      // Each definition is reset before fields are added, so building again does not stack
      // duplicate fields.
      this.interchangeHeader.reset();
      this.transactionHeader.reset();
      this.transactionTrailer.reset();
      this.interchangeTrailer.reset();
      
      this.defineSegment("IXS", this.interchangeHeader);
      this.defineSegment("TXS", this.transactionHeader);
      this.defineSegment("TXE", this.transactionTrailer);
      this.defineSegment("IXE", this.interchangeTrailer);
   }
   
   private void defineSegment(String id, Segment2 definition)
   {
      definition.setName(id);
      definition.setTag(id);
      
      if ("TXS".equals(id))
      {
         // TXS fields have fixed widths of 3, 2 and 5, which are the lengths checkSegment slices
         // by.
         definition.addNotedField("Type", 4, 3, 3, true, "Message Type");
         definition.addNotedField("Version", 4, 2, 2, true, "Version Number");
         definition.addNotedField("CtrlNum", 4, 5, 5, true, "Control Number");
      }
      else if ("TXE".equals(id))
      {
         // TXE counts have variable length: 1 to 10 and 1 to 5 characters.
         definition.addNotedField("", 4, 1, 10, false, "Number of Included Segments");
         definition.addNotedField("", 4, 1, 5, false, "Number of Included Functional Groups");
      }
   }
}
