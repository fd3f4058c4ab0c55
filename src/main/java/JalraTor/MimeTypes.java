/*
 * Maps a file extension to a MIME type through a static Hashtable filled once when the class loads
 * and only read afterwards. getMimeType lowercases the input, drops one leading dot and looks the
 * result up, returning application/octet-stream for empty or unknown extensions.
 */
package JalraTor;

import java.util.Hashtable;

/**
 *  Represents converting of extension to mime type
 *
 */
public class MimeTypes {

  /**
   *  Mapping table for mime type
   */
  private static Hashtable<String, String> extensionTypes = new Hashtable<String, String>();
  
  static {
	// Keys are stored lowercase and without a dot, the form getMimeType produces before lookup, so
	// a key added with capitals or a dot could never be matched.
	extensionTypes.put("aac", "audio/aac");
	extensionTypes.put("abw", "application/x-abiword");
	extensionTypes.put("apng", "image/apng");
	extensionTypes.put("arc", "application/x-freearc");
	extensionTypes.put("avif", "image/avif");
	extensionTypes.put("avi", "video/x-msvideo");
	extensionTypes.put("azw", "application/vnd.amazon.ebook");
	// This entry gives the same type that getMimeType already returns for any unknown extension.
	extensionTypes.put("bin", "application/octet-stream");
	extensionTypes.put("bmp", "image/bmp");
	extensionTypes.put("bz", "application/x-bzip");
	extensionTypes.put("bz2", "application/x-bzip2");
	extensionTypes.put("cda", "application/x-cdf");
	extensionTypes.put("csh", "application/x-csh");
	extensionTypes.put("css", "text/css");
	extensionTypes.put("csv", "text/csv");
	extensionTypes.put("doc", "application/msword");
	extensionTypes.put("docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document");
	extensionTypes.put("eot", "application/vnd.ms-fontobject");
	extensionTypes.put("epub", "application/epub+zip");
	extensionTypes.put("gz", "application/gzip");
	extensionTypes.put("gif", "image/gif");
	// Several extensions can share one type, as htm and html do here and jpg and jpeg do below.
	extensionTypes.put("htm", "text/html");
	extensionTypes.put("html", "text/html");
	extensionTypes.put("ico", "image/vnd.microsoft.icon");
	extensionTypes.put("ics", "text/calendar");
	extensionTypes.put("jar", "application/java-archive");
	extensionTypes.put("jpeg", "image/jpeg");
	extensionTypes.put("jpg", "image/jpeg");
	extensionTypes.put("js", "text/javascript");
	extensionTypes.put("json", "application/json");
	extensionTypes.put("jsonld", "application/ld+json");
	// This value lists two types separated by a comma, and getMimeType hands back the whole string
	// unchanged.
	extensionTypes.put("mid", "audio/midi, audio/x-midi");
	extensionTypes.put("midi", "audio/midi, audio/x-midi");
	extensionTypes.put("mjs", "text/javascript");
	extensionTypes.put("mp3", "audio/mpeg");
	extensionTypes.put("mp4", "video/mp4");
	extensionTypes.put("mpeg", "video/mpeg");
	extensionTypes.put("mpkg", "application/vnd.apple.installer+xml");
	extensionTypes.put("odp", "application/vnd.oasis.opendocument.presentation");
	extensionTypes.put("ods", "application/vnd.oasis.opendocument.spreadsheet");
	extensionTypes.put("odt", "application/vnd.oasis.opendocument.text");
	extensionTypes.put("oga", "audio/ogg");
	extensionTypes.put("ogv", "video/ogg");
	extensionTypes.put("ogx", "application/ogg");
	extensionTypes.put("opus", "audio/opus");
	extensionTypes.put("otf", "font/otf");
	extensionTypes.put("png", "image/png");
	extensionTypes.put("pdf", "application/pdf");
	extensionTypes.put("php", "application/x-httpd-php");
	extensionTypes.put("ppt", "application/vnd.ms-powerpoint");
	extensionTypes.put("pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation");
	extensionTypes.put("rar", "application/vnd.rar");
	extensionTypes.put("rtf", "application/rtf");
	extensionTypes.put("sh", "application/x-sh");
	extensionTypes.put("svg", "image/svg+xml");
	extensionTypes.put("tar", "application/x-tar");
	extensionTypes.put("tif", "image/tiff");
	extensionTypes.put("tiff", "image/tiff");
	extensionTypes.put("ts", "video/mp2t");
	extensionTypes.put("ttf", "font/ttf");
	extensionTypes.put("txt", "text/plain");
	extensionTypes.put("vsd", "application/vnd.visio");
	extensionTypes.put("wav", "audio/wav");
	extensionTypes.put("weba", "audio/webm");
	extensionTypes.put("webm", "video/webm");
	extensionTypes.put("webp", "image/webp");
	extensionTypes.put("woff", "font/woff");
	extensionTypes.put("woff2", "font/woff2");
	extensionTypes.put("xhtml", "application/xhtml+xml");
	extensionTypes.put("xls", "application/vnd.ms-excel");
	extensionTypes.put("xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
	extensionTypes.put("xml", "application/xml");
	extensionTypes.put("xul", "application/vnd.mozilla.xul+xml");
	extensionTypes.put("zip", "application/zip");
	// Keys beginning with a digit are ordinary strings and are looked up the same way.
	extensionTypes.put("3gp", "video/3gpp");
	extensionTypes.put("3g2", "video/3gpp2");
	extensionTypes.put("7z", "application/x-7z-compressed");
	extensionTypes.put("ai", "application/postscript");
  }

	/**
	 * Get the mime type for the file based on extension.
	 * 
	 * @param extension The extension of a file which mimetype needs to be known.
	 * 
	 * @return The mimetype of the file.
	 */
	public static String getMimeType(String extension) {
		// Empty input returns the default before any normalisation is attempted.
		if (StringUtils.isEmpty(extension)) return "application/octet-stream";
		// Lowercasing uses the default locale, so for example 'PNG' and 'png' reach the same
		// entry.
		String ext = extension.toLowerCase();
		// Only one leading dot is removed: '.PDF' becomes 'pdf', while '..pdf' becomes '.pdf' and
		// finds no entry.
		if (StringUtils3.startsWith(ext, ".", false)) ext = ext.substring(1);
		// An extension absent from the table, such as 'xyz', falls through to
		// application/octet-stream.
		return extensionTypes.containsKey(ext) ? extensionTypes.get(ext) : "application/octet-stream"; // unknown mimetype
	}

}
