package JalraTor;

import java.util.LinkedHashMap;
import java.util.Map;

public class ArrayModeFormatter implements SqlNameMapper {

    @Override
    public String describe() {
        return "<rsb:info title='[rss:attr | arraymode()]' desc='Returns the element that occurs most often in the attribute array; of equally frequent elements the first one wins.'>"
                + "<ns prefix=String         name=http://www.rssbus.com/formatters/string />"
                + "<output desc='The most frequent element.'/></rsb:info>";
    }

    @Override
    public String format2(String[] values, String[] parameters) throws ConnectorException {
        if (values == null || values.length == 0) {
            throw new ConnectorException(StringUtils3.nameOf(this), "Attribute value is required.");
        }
        Map<String, Integer> counts = new LinkedHashMap<String, Integer>();
        for (String value : values) {
            counts.merge(value, 1, Integer::sum);
        }
        String mode = values[0];
        int best = 0;
        for (Map.Entry<String, Integer> entry : counts.entrySet()) {
            if (entry.getValue() > best) {
                best = entry.getValue();
                mode = entry.getKey();
            }
        }
        return mode;
    }
}
