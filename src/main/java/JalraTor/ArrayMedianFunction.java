/*
 * Computes the median of a string array as a decimal and returns it as formatted text. Each
 * element is parsed with zero supplied as the default, the values are sorted, and then the middle
 * value, or the mean of the two middle values, is taken.
 */
package JalraTor;

import java.math.BigDecimal;
import java.util.Arrays;

public class ArrayMedianFunction implements SqlNameMapper{
    
        
    @Override
    public String describe() {
        return "<rsb:info title='[rss:attr | arraymedian()]' desc='Returns the median of the attribute array elements.'>" +
        "<ns prefix=String         name=http://www.vendor.example/formatters/string /><output desc='A double value.'/>" +
        "</rsb:info>";
    }

    @Override
    public String format2(String[] argument, String[] argument2) throws ConnectorException {

        BigDecimal sum = BigDecimal.ZERO;
        BigDecimal[] numbers = new BigDecimal[argument.length];
        for (int i = 0; argument != null && i < argument.length; i++) {
            numbers[i] = BigDecimalConverter.parseBigDecimal(argument[i], BigDecimal.ZERO);
        }

        Arrays.sort(numbers);

        BigDecimal median;
        // An empty array gives zero rather than failing on an index.
        if (numbers.length == 0) {
            median = BigDecimal.ZERO;
        } else if (numbers.length % 2 == 1) {
            // With an odd count the single middle element is used: for sorted [1, 4, 9], index
            // (3-1)/2 = 1 gives 4.
            median = numbers[(numbers.length - 1) / 2];
        } else {
            // With an even count the two middle values are averaged: for sorted [1, 2, 3, 5],
            // indexes 1 and 2 give (2+3)/2 = 2.5.
            int rightNeighborIndex = numbers.length / 2;
            BigDecimal leftNeighbor = numbers[rightNeighborIndex - 1];
            BigDecimal rightNeigbor = numbers[rightNeighborIndex];
            median = leftNeighbor.add(rightNeigbor).divide(BigDecimal.valueOf(2));
        }

        return BigDecimalConverter.formatBigDecimal(median);
    }
}
