/*
 * Formats attribute values as HTML image tags that request QR codes from the Google Chart API,
 * with optional width, height and encoding arguments.
 */
package JalraTor;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class GoogleQrCodeFormatter implements SqlNameMapper {
	  /**
	   * Wraps the value with String.valueOf, so a null becomes the text "null" rather than
	   * failing, and UTF-8 support is required of every JVM, so the catch is not expected to run.
	   */
	  private static String encodeParam(String s) {
	    try {
	      return URLEncoder.encode(String.valueOf(s), "UTF-8");
	    } catch (UnsupportedEncodingException e) {
	      throw new IllegalStateException(e);
	    }
	  }
	  @Override
	  public String describe() {
	    return "<rsb:info title='[rss:attr | googleqrcode([integer_width][, integer_height][, encoding])]' desc='Returns a QR code that encodes the attribute value.'>"
	    + "<ns prefix='Graphic'    name='http://www.vendor.example/formatters/graphics' />"
	    + "<input name='width'  desc='The optional width of the output. Default is 400.' default='400' />"
	    + "<input name='height' desc='The optional height of the output. Default is 600.' default='600' />"
	    + "<input name='encoding' desc='The optional encoding of the output. Available encodings are Shift_JIS, UTF-8, or ISO-8859-1. Default is UTF-8.' />"
	    + "<output desc='Google-o-meter chart pointing to the specified attr value.'/>"
	    + "</rsb:info>";
	  }
	  
	  @Override
	  public String format2(String[] values, String[] args) throws ConnectorException {
	    // Built by concatenation, one img tag per value; an empty values array returns an empty
	    // string.
	    String s = "";
	    String encoding = "UTF-8";
	    String width = "150";
	    String height = "150";
	    // Arguments are positional, so a height can't be given without a width; for example args
	    // of {"200"} give a 200x150 image in UTF-8.
	    if (args.length > 0) {
	      width = args[0];
	    }
	    if (args.length > 1) {
	      height = args[1];
	    }
	    if (args.length > 2) {
	      encoding = args[2];
	    }
	    for (int i = 0; i < values.length; i++) {
	    	s += "<img src='";
	    	// Every piece is URL-encoded separately so spaces or ampersands in a value can't break
	    	// the query string.
	    	s += "http://chart.apis.google.com/chart?chs=" + encodeParam(width) + "x" + encodeParam(height) + "&cht=qr&chl=" + encodeParam(values[i]) + "&choe=" + encodeParam(encoding);
	    	s += "'>";
	    }
	    return s;
	  }		
	}
