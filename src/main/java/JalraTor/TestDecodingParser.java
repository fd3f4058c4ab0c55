/*
 * Parses one change line into a ValueHolder. A COMMIT line becomes type 4. INSERT, UPDATE and
 * DELETE lines, after the first prefixLength characters are cut off, become types 0, 1 and 2, and
 * their text is scanned one character at a time as name[type]:value pairs separated by spaces. The
 * scan tracks double-quoted names, single-quoted values and bracketed types, and each value whose
 * name matches a column is converted by parseValue and stored at that column's index. The returned
 * queue holds this one message, or is empty when the line reports no tuple data.
 */
package JalraTor;

import java.sql.Types;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Queue;

class TestDecodingParser extends LogicalDecodingParser
{
private int prefixLength;
public TestDecodingParser(int prefixLen)
  {
  prefixLength=prefixLen;
  }


private void appendChar(boolean name_mode,char c,StringBuilder key_name,StringBuilder key_value)
  {
  if (name_mode)
    key_name.append(c);
  else
    key_value.append(c);
  }


public Queue<ValueHolder> parseChanges(String data) throws Exception
  {
  Queue<ValueHolder> msgs=new LinkedList<ValueHolder>();
  
  ValueHolder msg=new ValueHolder();
  int offset=0;
  boolean no_tuple_data=false;
  String insertStr="INSERT: ";
  String updateStr="UPDATE: ";
  String deleteStr="DELETE: ";
  if (data.startsWith("COMMIT"))
    {
    // offset is not used for COMMIT, since only types 0 to 2 are scanned.
    offset=updateStr.length();
    msg.type=4; // commit
    }
  else
    {
    // The prefix is cut before matching, so the operation keyword must start exactly prefixLength
    // characters in.
    data=data.substring(prefixLength);
    if (data.startsWith(insertStr))
      {
      offset = insertStr.length();
      msg.type=0; // insert
      }
    else if (data.startsWith(updateStr))
      {
      offset=updateStr.length();
      msg.type=1; // update
      }
    else if (data.startsWith(deleteStr))
      {
      // "DELETE: " and "UPDATE: " have the same length, so either gives the right offset.
      offset=updateStr.length();
      msg.type=2; // delete
      }
    else
      throw new Exception("Unknown operation type, data: " + data);
    }      
  // There is one slot per column, and columns absent from the line stay null.
  msg.values=new Object[columns.length];
  
  // Maps each column name to its index in columns, for storing parsed values by name.
  Hashtable cToColMap=new Hashtable();
  
  if ((msg.type==0)||(msg.type==1)||(msg.type==2))
    {
    boolean in_quotes=false;
    boolean in_escaped_name=false;
    boolean in_brackets=false;
        
    StringBuilder key_name=new StringBuilder();
    StringBuilder key_value=new StringBuilder();
    StringBuilder key_type=new StringBuilder();
    boolean reading_name=true;
    boolean old_key=false;
    
    boolean is_bracketed=false;
    boolean is_quoted=false;
    
    for (int i=0;i<columns.length;i++)
      cToColMap.put(columns[i].getColumnName(),i);

    try
      {
      for (int i=offset;i<data.length()+1;i++)
        {
        char c;
        if (i<data.length())
          c=data.charAt(i);
        else
          c=' '; //Appending a virtual space to not propagate the if/else conditional code to cleanup at the end of the loop
          
        if (c=='\'')
          {
          if (!in_escaped_name)
            {
            if (!in_brackets)
              {
              if (in_quotes)
                {
                //If the next character is a quote too then this is an escaped quotation mark
                if ((i+1<data.length())&&(data.charAt(i+1)=='\''))
                  {
                  // The first quote of a doubled pair is kept and the second skipped, so 'it''s'
                  // yields it's.
                  key_value.append(c);
                  c=data.charAt(++i);
                  }
                else
                  //If we encountered a single quote so we will turn quotes off
                  in_quotes = !in_quotes;
                }
              else 
                //If we encountered a single quote so we will turn quotes on
                in_quotes = !in_quotes;
                
              // A quote opened while reading the value marks it quoted, so a quoted 'null' stays
              // the string null.
              if (!reading_name)
                if (in_quotes)
                  is_quoted=true;
              }
            }
          else
            {
            // Inside a double-quoted name a single quote is part of the name.
            if (!in_brackets)
              appendChar(reading_name,c,key_name,key_value); 
            }
          }
        else if (c=='"')
          {
          // Outside single quotes a double quote toggles a quoted name, and inside them it is a
          // literal character.
          if (!in_quotes)
            {
            if (!in_brackets)
              in_escaped_name = !in_escaped_name;
            }
          else
            {
            if (!in_brackets)
              appendChar(reading_name,c,key_name,key_value);
            }
          }
        else if (c=='[')
          {
          if (!in_escaped_name&&!in_quotes) 
            {
            // A second [ while already in brackets is appended to the type text.
            if (in_brackets)
              key_type.append(c);
            else
              in_brackets= true;
            }
          else
            appendChar(reading_name,c,key_name,key_value);        // Regular char
          }
        else if (c==']')
          {
          if (!in_escaped_name&&!in_quotes)
            {
            // Types come before the colon, so a pair bracketed while reading the name is a column,
            // not a keyword such as old-key or (no-tuple-data).
            in_brackets = false;
            if (reading_name)
              is_bracketed=true;
            }
          else
            appendChar(reading_name,c,key_name,key_value);          // Regular char
          }
        else if (c==' ') 
          {
          // An unquoted space outside brackets ends one pair, which is stored before every buffer
          // and flag resets for the next name.
          if (!in_escaped_name&&!in_quotes&&!in_brackets)
            {
            String keyName=key_name.toString();
            // An unbracketed (no-tuple-data) stops the scan, and the message is then left out of
            // the queue.
            if (!is_bracketed&&keyName.equals("(no-tuple-data)"))
              {
              no_tuple_data=true;
              break;
              }
              
            String value=key_value.toString();
            String type=key_type.toString();
            // An unquoted null becomes a Java null and is not stored, so its slot stays null.
            if (!is_quoted&& value.equals("null"))
              value=null;
              
            if (value!=null)
              {
              // Pairs in the old-key section are skipped, and only new values are stored.
              if (!old_key)
                if (cToColMap.containsKey(keyName))
                  {
                  int cIndex=(Integer)cToColMap.get(keyName);
                  if (cIndex==-1)
                    continue;
                    
                  msg.values[cIndex]=this.parseValue(value,type);
                  }
                  
                  
              }
          
            key_name.setLength(0);
            key_value.setLength(0);
            key_type.setLength(0);
            reading_name = true;
            is_bracketed=false;
            is_quoted=false;
            }
          else
            {
            // Spaces inside brackets belong to the type, as in multi-word type names.
            if (in_brackets)
              key_type.append(c);
            else
              appendChar(reading_name,c,key_name,key_value);         // Regular char
            }
          }
        else if (c==':')
          {
          if (!in_escaped_name&&!in_quotes&&!in_brackets)
            {
            // old-key: starts skipping values until new-tuple: appears, and i++ steps over the
            // space after the colon.
            if ((!is_bracketed)&&(key_name.toString().equals("old-key")))
              {
              //Found a separator
              old_key = true;
              key_name.setLength(0);
              i++;
              }
            else if ((old_key)&&(!is_bracketed)&&(key_name.toString().equals("new-tuple")))
              {
                old_key = false;
                key_name.setLength(0);
                i++;
              }
            else
              reading_name = false;
            }
          else
            {
            // Inside quotes a colon is literal, and inside brackets it is dropped.
            if (!in_brackets)
              appendChar(reading_name,c,key_name,key_value);
            }
          }  
        else
          {
          if (in_brackets)
            key_type.append(c);
          else if (reading_name)
            key_name.append(c);
          else
            key_value.append(c);
          }
        }
      }     
    catch(Exception ex)
      {
      // Any parse or conversion failure is wrapped together with the line after its prefix was
      // cut.
      throw new ConnectorException("[TestDecoding]","Failed to parse log data, raw value: " + data, ex);
      }
    }
  
  if (!no_tuple_data)
    msgs.offer(msg);

  return msgs;
  }

  
public Object parseValue(String data,String typeData) throws Exception
  {
  // The bracketed type name maps to a java.sql.Types code that picks the conversion, and codes
  // with no case return the string unchanged.
  int jdbcType=TypeNames.getJdbcTypeCode(typeData);
  String v=data;
  if (v==null)
    return null;
  switch (jdbcType)
    {
    case Types.BOOLEAN:
      {
        return context.getValueAsBoolean(String.valueOf(v),false);
      }
    case Types.VARCHAR:
      {
       return context.getValueAsString(String.valueOf(v),null);
      }
    case Types.FLOAT:
      {
        return context.getValueAsFloat(String.valueOf(v),0);  
      }
    case Types.DOUBLE:
      {
        return context.getValueAsDouble(String.valueOf(v),0);  
      }
    case Types.DECIMAL:
    case Types.NUMERIC:
      {
        // Numeric text goes through trimNumeric before decimal conversion.
        if (v instanceof String)
          v = SyncResultSet3.trimNumeric(v);
        return context.getValueAsDecimal(String.valueOf(v),null);  
      }
    case Types.SMALLINT:
      {
        // The int is narrowed to short, so out-of-range values wrap: 40000 becomes -25536.
        return (short)context.getValueAsInt(String.valueOf(v),0);  
      }
    case Types.INTEGER:
      {
        return context.getValueAsInt(String.valueOf(v),0);  
      }
    case Types.BIGINT:
      {
        return context.getValueAsLong(String.valueOf(v),0);  
      }
    case Types.TIME:
      {
        return context.getValueAsTime(String.valueOf(v),null);
      }
    case Types.TIMESTAMP:
    case Types.DATE:
      {
        return context.getValueAsRSBDateTime(String.valueOf(v),null);
      }
    case 66647:
      {
        return context.toUuid(String.valueOf(v));
      }
    }
  return v;
  }

  
}
