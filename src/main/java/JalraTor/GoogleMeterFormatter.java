/*
 * Turns attribute values into HTML image tags that point at the Google Chart API gauge ("gom")
 * chart, one tag per value. describe returns the static markup that documents the formatter and
 * its label, width and height inputs. format2 builds the chart URLs, and each dynamic part goes
 * through encodeComponent before it is put in the query string.
 */
package JalraTor;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class GoogleMeterFormatter implements SqlNameMapper
{
    /**
     * URL-encodes one query-string part as UTF-8. String.valueOf turns null into the text "null".
     * UTF-8 support is required of every Java platform, so the checked exception is rethrown
     * unchecked and is not expected to occur.
     */
    private static String encodeComponent(String s)
    {
        try {
            return URLEncoder.encode(String.valueOf(s), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
    @Override
    public String describe()
    {
        final String info = "<rsb:info title='[rss:attr | googlemeter([label][, integer_width][, integer_height])]' desc='Returns a Google-o-meter chart pointing to the specified attribute value.'>";
        final String param = "<ns prefix='Graphic'    name='http://www.vendor.example/formatters/graphics' />" +
                               "<input name='label'  desc='The optional chart label.' default='' />" +
                               "<input name='width'  desc='The optional width of the chart. Default is 400.' default='400' />" +
                               "<input name='height' desc='The optional height of the chart. Default is 600.' default='600' />";
        final String output = "<output desc='Google-o-meter chart pointing to the specified attr value.'/>";
        final String end = "</rsb:info>";

        return info + param + output + end;
    }

    @Override
    public String format2(String[] values, String[] params)
    throws ConnectorException
    {
        String retval = "";
        // Width and height fall back to 225 by 125 when params has fewer than two or three
        // entries.
        String width = "225";
        String height = "125";
        if (params.length > 1) {
            width = params[1];
        }
        if (params.length > 2) {
            height = params[2];
        }
        for (int i = 0; i < values.length; i++) {
            // With no params the label is the value with a percent sign added; a first param
            // replaces it for every value.
            String label = values[i] + "%";
            if (params.length > 0) {
                label = params[0];
            }
            retval = retval + "<img src='";
            // For value "75" and no params this adds chs=225x125&cht=gom&chd=t:75&chl=75%25,
            // because URLEncoder turns the percent sign into %25.
            retval = retval + "http://chart.apis.google.com/chart?chs=" + encodeComponent(width) + "x" + encodeComponent(height) + "&cht=gom&chd=t:" + encodeComponent(values[i]) + "&chl=" + encodeComponent(label);
            retval = retval + "'>";
        }
        // An empty values array gives an empty string.
        return retval;
    }
}
