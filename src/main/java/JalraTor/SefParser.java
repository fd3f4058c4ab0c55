/*
 * Reads a SEF text file or stream line by line into a SefDocument. A line starting with a dot
 * selects the current section through parseSectionName. Each other non-blank line is routed by
 * that section to header parsing or to a SefEntryParser method. section and result are instance
 * fields reset at each parse, so one instance handles one parse at a time.
 */
package JalraTor;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

class SefParser extends ElementBase
{
  private SefDocument result;
  private int section = -1;
  private int textSection = -1;
  
  public SefParser()
  {
  }
  
  public SefDocument parseFile(String fileName) throws IOException
  {
    return parse(new BufferedReader(new FileReader(fileName)), true);
  }
  
  public SefDocument parseStream(InputStream stm) throws IOException
  {
    // The stream is not closed here, so the caller keeps ownership of it.
    return parse(new BufferedReader(new InputStreamReader(stm)), false);
  }
  
  private SefDocument parse(BufferedReader rd, boolean allowClose) throws IOException
  {
    int lineNum = 0;
    
    try
    {
      String line = null;

      section = -1;
      result = new SefDocument();
      
      while((line = rd.readLine()) != null)
      {
        // Counts every physical line, including blank and section lines, so an error reports the
        // 1-based line of the file.
        lineNum++;
        
        if(line.startsWith("."))
        {
          section = parseSectionName(line);
        }
        else if(line.trim().length() > 0)
        {
          parseLine(line, lineNum);
        }
      }
    }
    catch(ProtocolException ex)
    {
      throw ex;
    }
    catch(Exception ex)
    {
      // Any other failure is wrapped with code 1000 and the line number, for example a header line
      // with fewer than four comma-separated fields.
      throw new ProtocolException(1000, "Error while parsing SEF file at line " + lineNum + ": " + ProtocolException.messageOf(ex));
    }
    finally
    {
      if(rd != null && allowClose)
      {
        rd.close();
      }
    }
    
    return result;
  }
  
  private int parseSectionName(String line)
  {
    // the section name runs up to the first space
    int spIndex = line.indexOf(' ');
    
    if(spIndex < 0)
    {
      spIndex = line.length();
    }
    
    // For ".segs extra" the name is "SEGS", which gives 2; toUpperCase makes the match
    // case-insensitive.
    String sef = line.substring(1, spIndex).toUpperCase();
    
    if(sef.equals("INI"))  { return 0; }
    if(sef.equals("SETS")) { return 1; }
    if(sef.equals("SEGS")) { return 2; }
    if(sef.equals("COMS")) { return 3; }
    if(sef.equals("ELMS")) { return 4; }
    if(sef.equals("CODES")) { return 5; }
    
    if(sef.startsWith("TEXT"))
    {
      // A name such as "TEXTSEGS" records subsection 1 and returns 6; a TEXT name without a listed
      // suffix returns 7.
      if(sef.endsWith("SETS")) { textSection = 0; }
      else if(sef.endsWith("SEGS")) { textSection = 1; }
      else if(sef.endsWith("COMS")) { textSection = 2; }
      else if(sef.endsWith("ELMS")) { textSection = 3; }
      else { return 7; }
      
      return 6;
    }
    
    return 7; // UNKNOWN
  }
  
  private void parseLine(String line, int lineNo)
  {
    SefLine lineObj = new SefLine(line, lineNo);
    
    if(section == 0)
    {
      parseHeader(line);
    }
    else
    {
      // Lines that come before any section (-1) or fall in an unknown section (7) match no branch
      // and are dropped.
      if(section == 1) { result.add(SefEntryParser.parseSet(lineObj)); }
      else if(section == 2) { result.add(SefEntryParser.parseSegment(lineObj)); }
      else if(section == 3) { result.add(SefEntryParser.parseComposite(lineObj)); }
      else if(section == 4) { result.add(SefEntryParser.parseElement(lineObj)); }
      else if(section == 5) { result.add(SefEntryParser.parseCodes(lineObj)); }
      else if(section == 6) { result.add(SefEntryParser.parseText(lineObj, textSection)); }
    }
  }
  
  private void parseHeader(String hdrLine)
  {
    String[] parts = ByteUtil.split(hdrLine, ",", true, true);
    
    result.setName(parts[0].trim());
    result.setStandard(parts[3].trim());
    result.setVersion(parts[2].trim());
  }
}
