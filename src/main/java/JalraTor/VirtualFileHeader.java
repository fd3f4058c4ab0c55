/*
 * Holds the fields of a virtual file header record and converts them to and from fixed-width text
 * layouts that depend on the protocol version. Below version 2 the layout uses a 6-character date
 * and time; from version 2 these are 8 and 10 characters; the version 3 layout adds wider sizes
 * plus security, cipher, compression, enveloping and description fields. readFromBytes parses a
 * record after reset, and writeTo emits the matching layout into a PacketBuffer. initDigest,
 * updateDigest and finishDigest must run in that order to leave a checksum, chosen by the cipher
 * suite, in data. Local file names are built by expanding tokens from these fields, a unique
 * current timestamp and a GUID.
 */
package JalraTor;

class VirtualFileHeader{
   
  /**
   * Static, so it is shared by every instance: template expansions across threads compare against
   * and store one lastTimestamp, which holds the most recent %CurrentTime% value issued.
   */
  private static Object lock = new Object();
  private static String lastTimestamp = "";

  public VirtualFileHeader(){
    super();
    reset();
  }

  /**
   * Besides clearing the strings and codes, this resets dateFormat and empties the getDateTime
   * cache. It leaves maximumRecordSize, fileSize and restartPosition as they are, and
   * readFromBytes overwrites these itself.
   */
  public void reset(){
    virtualFileName = "";
    fileDate = "";
    fileTime = "";
    formattedDate = "";
    dateFormat = "MM/dd/yyyy HH:mm:ss";

    userData = "";
    originator = "";
    destination = "";
    fileFormat = "U";

    data = new byte[0];
    digest = null;

    signedEerpRequest = "";
    description = "";
    originalFileSize = 0;
    securityLevel = 0;
    compressionAlgorithm = 0;
    envelopingFormat = 0;
    
    cipherSuite = 0;
  }
  
  public String getVirtualFileName()    { return virtualFileName; }
  public String getFileDate()           { return fileDate; }
  public String getFileTime()           { return fileTime; }
  public String getUserData()           { return userData; }
  public String getOriginator()         { return originator; }
  public String getDestination()        { return destination; }
  public String getDescription()        { return description; }
  public String getSignedEerpRequest()  { return signedEerpRequest; }
  public byte[] getData()               { return data; }

  public String getDataAsString(){
    // An empty array yields an empty string without calling ByteUtil.
    if(data.length == 0) return "";
    return ByteUtil.bytesToString(data);
  }
  
  public int getFileFormatCode(){
    // The codes are U=0, T=1, F=2, V=3, the same mapping setFileFormat uses in reverse; any other
    // letter reads as 0.
    if(fileFormat.equals("U")) return 0;
    if(fileFormat.equals("T")) return 1;
    if(fileFormat.equals("V")) return 3;
    if(fileFormat.equals("F")) return 2;
    return 0;
  }
  
  public int getMaximumRecordSize()     { return maximumRecordSize; }
  public int getRestartPosition()       { return restartPosition; }

  public int getSecurityLevel()         { return securityLevel; }
  public int getCipherSuite()           { return cipherSuite; }
  
  /** Returns "sha1", "sha256", etc., or "" for none. */
  public String getDigestAlgorithm(){
    // Suites come in pairs of equal hash strength: 1–2 give sha1, 3–4 sha256 and 5–6 sha512. Zero
    // and any other value fall through to the empty name.
    switch(cipherSuite){
    case 1: case 2:
      return "sha1";
    case 3: case 4:
      return "sha256";
    case 5: case 6:
      return "sha512";
    }
    return "";
  }
  
  public int getCompressionAlgorithm()  { return compressionAlgorithm; }
  
//------------------------------------------------------------------------------

  public void setVirtualFileName(String fl)          { virtualFileName = fl; }

  // date handled separately
  // time handled separately
  // user handled separately
  public void setOriginator(String s)                { originator = s; }
  public void setDestination(String s)               { destination = s; }
  public void setDescription(String s)               { description = s; }
  public void setSignedEerpRequest(String s)         { signedEerpRequest = s; }
  // data handled separately
  public void setFileFormat(int code){
    // An unknown code leaves the current letter unchanged, so after reset the format stays U.
    switch(code){
    case 0:  fileFormat = "U"; break;
    case 1:  fileFormat = "T"; break;
    case 2:  fileFormat = "F"; break;
    case 3:  fileFormat = "V"; break;
    default: ;
    }
  }
  
  public void setMaximumRecordSize(int i)            { maximumRecordSize = i; }
  public void setFileSize(int i)                     { fileSize = i; }
  public void setOriginalFileSize(int i)             { originalFileSize = i; }
  public void setRestartPosition(int i)              { restartPosition = i; }

  public void setSecurityLevel(int i)                { securityLevel = i; }
  public void setCipherSuite(int i)                  { cipherSuite = i; }
  public void setCompressionAlgorithm(int i)         { compressionAlgorithm = i; }
  public void setEnvelopingFormat(int i)             { envelopingFormat = i; }

//------------------------------------------------------------------------------
  
  public String getDateTime(String outputFormat){
    // formattedDate caches one result for the pattern held in dateFormat. Asking for another
    // pattern clears the cache and records the new pattern. Only reset and a change of pattern
    // clear it; the timestamp setters do not.
    if(!outputFormat.equals(dateFormat)){ formattedDate = ""; dateFormat = outputFormat; }
    if(formattedDate.length() == 0){
      formattedDate = formatTimestamp(fileDate, fileTime, outputFormat);
    }
    
    return formattedDate;
  }

  // return the filename keeping only letters, digits and a set of common punctuation characters
  public String getSanitizedFileName(){
    String filteredFileName = "";
    // Each character is kept only if it is in the listed punctuation or is a letter or digit, so
    // 'a/b:c.txt' becomes 'abc.txt'.
    for(int i = 0; i < virtualFileName.length(); i++){
      char c = virtualFileName.charAt(i);
      if(c == '.' || c == '_' || c == '-' ||
         c == '%' || c == '$' || c == '#' || c == '@' ||
         c == ',' || c == ';' || c == ' ' || c == '!' ||
         c == '^' || c == '&' || c == '(' || c == ')' ||
         c == '+' || c == '=' || c == '`' || c == '~' ||
         c == '[' || c == ']' || c == '{' || c == '}' ||
         c == '\'')
      {
        filteredFileName += c;
      }else if(Character.isLetterOrDigit(c)){
        filteredFileName += c;
      }
    }
    return filteredFileName;
  }
  
  // the local name of a received file: the template with its tokens replaced, else the filtered
  // virtual file name
  public String buildLocalFileName(String template){
    if(template == null || template.length() == 0) return getSanitizedFileName();
    return expandTemplate(template);
  }

  // replace tokens with the corresponding value
  public String expandTemplate(String input){
    String s = input;
    
    // token replacements
    s = replaceIgnoreCase(s, "%VirtualFileName%", getSanitizedFileName());
    // The raw date and time fields are joined without reformatting; the %VirtualFileDate:pattern%
    // form further down formats them.
    s = replaceIgnoreCase(s, "%VirtualFileDate%", fileDate + fileTime);
    // Slashes, backslashes and '..' are removed so these header values add no path separators to
    // the resulting name.
    s = replaceIgnoreCase(s, "%Originator%", stripPathChars(originator));
    s = replaceIgnoreCase(s, "%Destination%", stripPathChars(destination));
    s = replaceIgnoreCase(s, "%UserData%", stripPathChars(userData));
    
    if(containsIgnoreCase(s, "%CurrentTime%")){
      String currentTime = "";
      // The lock makes comparing with and updating lastTimestamp one step across threads. The loop
      // regenerates until the clock yields a string different from the last one issued, so
      // concurrent expansions get distinct values.
      synchronized(lock){ // ensure unique timestamps
        currentTime = generateTimestamp();
        while(currentTime.equals(lastTimestamp)){
          currentTime = generateTimestamp();
        }
        lastTimestamp = currentTime;
      }
      s = replaceIgnoreCase(s, "%CurrentTime%", currentTime);
    }
    
    // One GUID is generated and replaceIgnoreCase replaces every match, so repeated %GUID% tokens
    // all receive the same value.
    if(containsIgnoreCase(s, "%GUID%")){
      String guidValue = ByteUtil.newGuid().replace("-", "").toUpperCase();
      s = replaceIgnoreCase(s, "%GUID%", guidValue);
    }
    
    // apply any remaining date formatting tokens
    String tokenName = "%VirtualFileDate:";
    // Only the first %VirtualFileDate:pattern% token is handled. For '%VirtualFileDate:yyyy%', i
    // is the token start, p is just after the colon, n is the closing %, and the pattern is
    // 'yyyy'. An empty pattern (n == p) or no closing % (n == -1) leaves the text unchanged.
    if(containsIgnoreCase(s, tokenName)){
      int i = s.toLowerCase().indexOf(tokenName.toLowerCase());
      int p = i + tokenName.length();
      int n = s.indexOf("%", p);

      // require a non-empty format before the closing %
      if(n > p && i >= 0){
        // This local variable shadows the dateFormat field, so the getDateTime cache is not
        // affected.
        String dateFormat = s.substring(p, n);
        String formattedValue = formatTimestamp(fileDate, fileTime, dateFormat);
        
        // The whole token, including both % signs, is replaced by the formatted value.
        s = s.substring(0, i) + formattedValue + s.substring(n + 1);
      }
    }

    return s;
  }
  
  // drop path separators and parent-directory sequences from a value used in a file name
  private static String stripPathChars(String s){
    // A null input is passed back as null, and replaceIgnoreCase then returns its input unchanged,
    // which leaves that token in the text.
    if(s == null) return null;
    return s.replace("/", "").replace("\\", "").replace("..", "");
  }

  /**
   * Formats a newly created DateTimeValue3 with the 18-character pattern used for version 2
   * timestamps; the caller holds the lock that keeps the values unique.
   */
  private static String generateTimestamp(){
    DateTimeValue3 value = new DateTimeValue3();
    return value.format5("yyyyMMddHHmmssSSSS");
  }
  
  // case-insensitive check whether str contains searchStr
  private static boolean containsIgnoreCase(String str, String searchStr){
    // Both sides are lowercased to make the match case-insensitive; null on either side gives
    // false.
    if(str == null || searchStr == null) return false;
    return str.toLowerCase().contains(searchStr.toLowerCase());
  }
  // perform a case-insensitive replace of searchStr with replacementStr in str
  private static String replaceIgnoreCase(String str, String searchStr, String replacementStr){
    // check for valid input/replacement conditions
    if(str == null || str.length() == 0 || searchStr == null || searchStr.length() == 0 ||
       replacementStr == null) return str;
    
    // Matches are found in lowercased copies while the text is copied from the original, so
    // unmatched parts keep their case. For example, "a%guid%b" with "%GUID%" → "X": n=1, "a" is
    // appended, then X, i=7, there is no further match, and "b" is appended, giving "aXb".
    String s1 = str.toLowerCase();
    String s2 = searchStr.toLowerCase();
    int n = s1.indexOf(s2);
    
    // perform the replacement if found
    if(n < 0) return str;
    StringBuilder sb = new StringBuilder();
    int i = 0;
    // Each pass copies the text from the end of the previous match up to the next match, appends
    // the replacement, and searches again after the match, so matches are replaced left to right
    // without overlapping.
    while(n >= 0){
      if(n > i){
        sb.append(str.substring(i, n));
      }
      sb.append(replacementStr);
      i = n + searchStr.length();
      n = s1.indexOf(s2, i);
    }
    // At least one match was found, so i is positive here; the text after the last match is
    // appended only if some remains.
    if(i > 0 && i < str.length()){
      sb.append(str.substring(i));
    }
    return sb.toString();
  }
  
  public void setTimestampFromClock(DateTimeValue3 clk, int vftProtocolVersion){
    // From version 2, an 18-character stamp is split into an 8-character date and a 10-character
    // time; earlier versions split a 12-character stamp 6 and 6.
    if(vftProtocolVersion >= 2){
      String yyyyMMddHHmmssffff = null;
      yyyyMMddHHmmssffff = clk.format5("yyyyMMddHHmmssSSSS");
      fileDate = yyyyMMddHHmmssffff.substring(0, 8);
      fileTime = yyyyMMddHHmmssffff.substring(8);
    }else{
      String yyMMddHHmmss = clk.format5("yyMMddHHmmss");
      fileDate =  yyMMddHHmmss.substring(0, 6);
      fileTime = yyMMddHHmmss.substring(6);
    }
  }
  
  public void setTimestampFromString(String dateTimestr, int vftProtocolVersion){
    // The input must hold at least 8 characters (6 below version 2), or substring throws. Whatever
    // follows becomes the time, and its length is not checked.
    if(vftProtocolVersion >= 2){
      fileDate = dateTimestr.substring(0, 8);
      fileTime = dateTimestr.substring(8);
    }else{
      fileDate = dateTimestr.substring(0, 6);
      fileTime = dateTimestr.substring(6);
    }
  }
  
  public void initDigest()
    throws ProtocolException{
    // The algorithm follows cipherSuite, so the suite must be set, or read by readFromBytes,
    // first. Any exception while creating or resetting the digester is rethrown as
    // ProtocolException 10220.
    try{
      String alg = getDigestAlgorithm();
      digest = new MessageDigester(alg);
      digest.reset();
    }catch(Exception e){
      throw new ProtocolException(10220, "Unknown crypto error: " + ProtocolException.describe(e));
    }
  }
  
  public void updateDigest(byte[] b)
    throws ProtocolException{
    // initDigest must have run since construction or reset, because reset sets digest to null.
    digest.update(b);
  }
  
  public void finishDigest()
    throws ProtocolException{
    // The finished hash replaces data. A null result is stored as an empty array, so data is never
    // null.
    data = digest.digest();
    if(data == null) data = new byte[0];
  }
  
  public boolean isKnownFileName(){
    // A result of -1 from findIndex means unknown; any other index counts as known.
    int n = EsidUtils.findIndex(virtualFileName);
    return (n != -1);
  }
  
  public int getKnownFileIndex(){
    return EsidUtils.findIndex(virtualFileName);
  }
  
  // YYYYMMDDHHMISSXXXX or any valid output date format
  public static String formatTimestamp(String strDt, String strTm, String outputFormat){
    DateTimeValue3 value = null;
    try{
      String combinedStr = strDt + strTm;
      // A 12-character value is the short pre-version-2 form. It gets "20" prefixed and "0000"
      // appended as fraction digits, giving the 18-character canonical form.
      if(combinedStr.length() == 12){
        combinedStr = "20" + combinedStr + "0000";
      }
      // For the canonical pattern, the combined string is returned as is, without parsing, so it
      // is not checked.
      if(isTimestampPattern(outputFormat)){
        return combinedStr; // canonical datetime
      }
      // parse the canonical datetime value and format it according to outputFormat
      value = new DateTimeValue3(DateTimeValue3.parseAny(combinedStr, false));
  
      return value.format5(outputFormat);
    }catch(Exception e){
      // A failure in parsing or in formatting with outputFormat is reported as ProtocolException
      // 680.
      throw new ProtocolException(680,
                                  "Invalid date timestamp.");
    }
  }

  // normalize timestamp to canonical date/time format which is
  // YYMMDDHHMMSS for < v2 or YYYYMMDDHHMMSSSSSS for >= v2.
  public static String normalizeTimestamp(String timestamp, int vftProtocolVersion){
    // Null or empty input gives an empty string without parsing.
    if(timestamp == null || timestamp.length() == 0){
      return "";
    }
    DateTimeValue3 value = new DateTimeValue3(DateTimeValue3.parseAny(timestamp, false));
    if(vftProtocolVersion >= 2){
      // From version 2, a value that is already canonical is kept, trimmed; any other value is
      // reformatted to 18 digits.
      return isCanonicalTimestamp(timestamp)? timestamp.trim() : value.format5("yyyyMMddHHmmssSSSS");
    }else{
      return value.format5("yyMMddHHmmss");
    }
  }

  public static boolean isCanonicalTimestamp(String timestamp){
    timestamp = timestamp.trim();
    // Canonical means exactly 18 digits after trimming that read back identically after a parse
    // and a reformat with the 18-digit pattern.
    if(timestamp.length() != 18) return false;
    
    for(int i = 0; i < timestamp.length(); i++){
      if(!Character.isDigit(timestamp.charAt(i))) return false;
    }
    
    DateTimeValue3 value = new DateTimeValue3(DateTimeValue3.parseAny(timestamp, false));
    String canonical = value.format5("yyyyMMddHHmmssSSSS");
    return canonical.equals(timestamp);
  }
  
  public static boolean isTimestampPattern(String format){
    format = format.trim();
    // Both the SSSS and ffff spellings name the 18-digit form; surrounding spaces are ignored.
    return format.equals("yyyyMMddHHmmssSSSS") || format.equals("yyyyMMddHHmmssffff");
  }
  
  public void setTimestampFromCompact(String datetime18Char, int vftProtocolVersion){
    if(vftProtocolVersion >= 2){
      fileDate = datetime18Char.substring(0, 8);
      fileTime = datetime18Char.substring(8);
    }else{
      // Below version 2, only the first 12 characters are kept, dropping the four fraction digits,
      // and these are split 6 and 6.
      datetime18Char = datetime18Char.substring(0, 12);
      fileDate = datetime18Char.substring(0, 6);
      fileTime = datetime18Char.substring(6);
    }
  }
  
//------------------------------------------------------------------------------

  public void readFromBytes(byte[] buf, int offset, int vftProtocolVersion){
    // Fields absent from older layouts, such as the version 3 security and description fields,
    // read as reset defaults rather than values left from a previous header.
    reset();
    
    // Offsets count from the record start. One record-type character comes first, so the
    // 26-character name occupies offset+1 to offset+26.
    int i = offset + 1; // skip header char
    virtualFileName = ByteUtil.readString(buf, i, 26).trim();
    // In both layouts the date and time end at offset+48: 6+6 characters from offset+36, or 8+10
    // from offset+30. The reserved gap after the name is skipped.
    if (vftProtocolVersion < 2)
    {
      fileDate = ByteUtil.readString(buf, offset + 36, 6);
      fileTime = ByteUtil.readString(buf, offset + 42, 6);
    }
    else 
    {
      fileDate = ByteUtil.readString(buf, offset + 30, 8);
      fileTime = ByteUtil.readString(buf, offset + 38, 10);
    }

    userData = ByteUtil.readString(buf, offset + 48, 8).trim();
    destination = ByteUtil.readString(buf, offset + 56, 25).trim();

    originator = ByteUtil.readString(buf, offset + 81, 25).trim();
    fileFormat = ByteUtil.readString(buf, offset + 106, 1);
    // Numeric fields are fixed-width digit strings. Integer.parseInt throws NumberFormatException
    // on spaces, other non-digits, or values beyond int range.
    maximumRecordSize = Integer.parseInt(ByteUtil.readString(buf, offset + 107, 5));
    if(vftProtocolVersion == 3) {
      fileSize = Integer.parseInt(ByteUtil.readString(buf, offset + 112, 13));
      originalFileSize = Integer.parseInt(ByteUtil.readString(buf, offset + 125, 13));
      restartPosition = Integer.parseInt(ByteUtil.readString(buf, offset + 138, 17));

      securityLevel = Integer.parseInt(ByteUtil.readString(buf, offset + 155, 2));
      cipherSuite = Integer.parseInt(ByteUtil.readString(buf, offset + 157, 2));
      compressionAlgorithm = Integer.parseInt(ByteUtil.readString(buf, offset + 159, 1));
      envelopingFormat = Integer.parseInt(ByteUtil.readString(buf, offset + 160, 1));
      signedEerpRequest = ByteUtil.readString(buf, offset +161, 1);
      // The 3-digit length is passed as the length to readEncodedString at offset+165; zero skips
      // decoding and leaves an empty description.
      int descriptionLength = Integer.parseInt(ByteUtil.readString(buf, offset + 162, 3));
      description = descriptionLength > 0 ? ByteUtil.readEncodedString(buf, offset +165, descriptionLength) : "";
    }else{
      // Other versions use the shorter 7-digit size and 9-digit restart fields.
      fileSize = Integer.parseInt(ByteUtil.readString(buf, offset + 112, 7));
      restartPosition = Integer.parseInt(ByteUtil.readString(buf, offset + 119, 9));
    }
  }
  
  public void writeTo(PacketBuffer buffer, int vftProtocolVersion){

    // Writes the layout readFromBytes parses: the record letter H, then each field at its fixed
    // width.
    buffer.writeString("H");
    buffer.writeField(virtualFileName, 26, "Virtual Filename");
    // Reserved filler keeps the date and time ending at the same position: 3 characters before
    // 8+10 from version 2, or 9 before 6+6 below that.
    if(vftProtocolVersion >= 2)
    {
      buffer.writeField("", 3, "Reserved");
      buffer.writeField(fileDate, 8, "Viatual File Date");
      buffer.writeField(fileTime, 10, "Viatual File Time");
    }
    else
    {
      buffer.writeField("", 9, "Reserved");
      buffer.writeField(fileDate, 6, "Viatual File Date");
      buffer.writeField(fileTime, 6, "Viatual File Time");
    }
    buffer.writeField(userData, 8, "User Data");
    buffer.writeField(destination, 25, "Destination");
    buffer.writeField(originator, 25, "Originator");
    buffer.writeField(fileFormat, 1, "File Format");
    buffer.writeNumber(maximumRecordSize, 5, "Maximum Record Size");
    // The long layout is written for version 3 and above, while readFromBytes reads it only when
    // the version equals 3.
    if(vftProtocolVersion < 3){
      buffer.writeNumber(fileSize, 7, "File Size, 1K blocks");
      buffer.writeNumber(restartPosition, 9, "Restart Position");
    }else{
      buffer.writeNumber(fileSize, 13, "File Size, 1K blocks");
      buffer.writeNumber(originalFileSize, 13, "Original File Size, 1K blocks");
      buffer.writeNumber(restartPosition, 17, "Restart Position");

      buffer.writeNumber(securityLevel, 2, "Security Level");
      buffer.writeNumber(cipherSuite, 2, "Cipher Suite Selection");
      buffer.writeNumber(compressionAlgorithm, 1, "File compression algorithm");
      buffer.writeNumber(envelopingFormat, 1, "File enveloping format.");
      buffer.writeField(signedEerpRequest, 1, "Signed EERP request.");
      // The description is sent as encoded bytes preceded by their count in 3 digits, so the
      // length field is a byte count, not a character count.
      byte[] b = ByteUtil.getEncodedBytes(description);
      buffer.writeNumber(b.length, 3, "Virtual File Description Length");
      buffer.writeBytes(b);
    }
  }
  
  private String virtualFileName;
  private String fileDate;
  private String fileTime;

  /**
   * Cache for getDateTime, valid only for the pattern stored in dateFormat.
   */
  private String formattedDate;
  private String dateFormat;
  
  private String userData;
  private String originator;
  private String destination;
  /**
   * One-letter record format; getFileFormatCode and setFileFormat convert it to and from a numeric
   * code.
   */
  private String fileFormat;

  private String description;
  /**
   * Empty after reset; finishDigest replaces it with the digest bytes.
   */
  private byte[] data;
  private String signedEerpRequest;
  
  private int maximumRecordSize;
  private int fileSize;
  private int originalFileSize;
  private int restartPosition;

  private int securityLevel;
  /**
   * Also selects the digest algorithm through getDigestAlgorithm.
   */
  private int cipherSuite;
  private int compressionAlgorithm;
  private int envelopingFormat;

  // temporarily used during checksum generation
  private MessageDigester digest;
}
