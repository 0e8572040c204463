/*
 * Splits a raw GS1 element string into one value per data block of a Gs1Definition, then checks
 * each value's length against its block. The constructor takes over the definition's code,
 * description and block lists. It walks the blocks with a running offset that starts just past the
 * code, and stores each substring it cuts in values, so values lines up index for index with
 * blocks and types. Blocks written with a leading "..." are variable length and the others are
 * fixed; parseBlockLength gives the number in both cases.
 */
package gs1;

import androidx.annotation.NonNull;

import app.archive.Logger2;

import java.util.ArrayList;
import java.util.Locale;

public final class Gs1Data extends Gs1Definition {

    /**
     * Holds one string per block, in block order; totalLength and toString read it after the
     * constructor has filled it.
     */
    public final ArrayList values;

    /**
     *
     * @param definition the definition of a GS1 code
     * @param strData e.g.
     *
     *                01003053535814
     *                35009990000

     */
    public Gs1Data(Gs1Definition definition, String strData) {
        blocks = new ArrayList<>();
        types = new ArrayList<>();

        // The blocks and types fields below end up as the definition's own list objects, so both
        // instances share the same lists.
        code = definition.code;
        description = definition.description;
        blocks = definition.blocks;
        types = definition.types;

        values = new ArrayList<>();

        if (blocks.size() > 1) {

            Logger2.verbose("a", String.format(Locale.getDefault(), "GS1Data: hasMultipleBlocks: %s, strData len: %d",
                    blocks, strData.length()));

            // Offset into data where the next block starts; it begins after the code, for example
            // 2 for code "35".
            int j = definition.code.length();

            for (int blockIndex = 0; blockIndex < blocks.size() ; blockIndex++) {
                int length = parseBlockLength(blockIndex);

                // Each block reads from the original strData with the code's parentheses removed,
                // so j starts past the code for every block type.
                String data = strData.startsWith("(" + definition.code + ")")
                        ? definition.code + strData.substring(definition.code.length() + 2) : strData;

                // Numeric blocks replace the data chosen above and strip every "(", ")" and "/"
                // anywhere in strData, not only the ones around the code.
                if (types.get(blockIndex).equals("N")) {
                    data = strData.replaceAll("[()/]", "");
                }

                // the last block may be shorter than its length, so the end index is capped
                boolean exceedStr = (j + length) > data.length();

                int max;

                if (exceedStr) {
                    max = data.length();
                }
                else {
                    max = (j + length);
                }

                // Only the last block is expected to end exactly at the end of data; leftover or
                // missing characters there are logged, not rejected.
                if (blockIndex + 1 == blocks.size() && max != data.length())
                {
                    Logger2.warn("a", String.format(Locale.getDefault(), "GS1Data: WARN: something is going wrong on strData: %s {%d|%d}",
                            data, max, data.length()));
                }

                // Trace for code "35", blocks "N4,N2" and strData "(35)123456": data is
                // "35123456", block 0 takes indices 2 to 6 and gives "1234", and block 1 takes 6
                // to 8 and gives "56". If j is already past the end of data, substring throws
                // StringIndexOutOfBoundsException.
                String value = data.substring(j, max);

                values.add(value);


                Logger2.verbose("a", String.format(Locale.getDefault(), "GS1Data: blockIndex=%d, j=%d, value=%s", blockIndex, j, value));

                // Advances by the block's full length even when the value was cut short, so the
                // offsets of later blocks stay fixed.
                j += length;
            }
        }
        else {
            // get value excluding code

            boolean isFixedLength = !((String) blocks.get(0)).startsWith("...");

            // As in the multi-block path, only numeric blocks strip "(", ")" and "/"; an
            // alphanumeric strData is cut exactly as given.
            if (types.get(0).equals("N")) {
                strData = strData.replaceAll("[()/]", "");
            }

            String value;

            // A variable-length value takes everything after the code, with no upper bound applied
            // here.
            if ( ! isFixedLength) {
                value = strData.substring(definition.code.length());
            }
            else {
                int valueIndex = definition.code.length();
                int valueLen = definition.parseBlockLength(0);

                // For code "01", block "14" of type N and strData "(01)12345678901234", the
                // stripped string is "0112345678901234" and the value is indices 2 to 16,
                // "12345678901234"; a shorter input makes substring throw.
                value = strData.substring(valueIndex, valueIndex + valueLen);
            }

            values.add(value);
        }

        Logger2.verbose("a", String.format(Locale.getDefault(), "GS1Data: found %d value(s) '%s' for code (%s)",
                values.size(), values, definition.code));
        // Each value is checked against its own block; a bad length only logs warnings and
        // construction still completes.
        for (int i = 0; i < values.size(); i++) {
            isValidLength((String) values.get(i), i);
        }
    }

    /**
     *
     * @param value entered value to check
     * @param blockIndex in most cases 0
     * @return true if length of value is valid, otherwise false
     */
    private boolean isValidLength(String value, int blockIndex) {
        // Throws for a null value or a negative index; an index at or past blocks.size() fails in
        // blocks.get instead.
        if (value == null || blockIndex < 0) {
            throw new RuntimeException("Invalid parameters!");
        }

        // a block without a leading "..." has a fixed length

        if (! ((String) blocks.get(blockIndex)).startsWith("...")) {
            // isFixedLength

            boolean condition = value.length() == parseBlockLength(blockIndex);

            // A fixed block must match its length exactly; a mismatch writes a warning and a
            // verbose line before returning false.
            if (!condition) {
                Logger2.warn("a", String.format(Locale.getDefault(),
                        "isValidLength: WARN! Invalid length! (found=%d, expected=%d, value=%s)",
                        value.length(), parseBlockLength(blockIndex), value));

                Logger2.verbose("a", String.format(Locale.getDefault(), "Invalid length! Exceeded! (cur=%d, max=%d, blockIndex=%d, def=%s)",
                        value.length(), parseBlockLength(0), blockIndex, super.toString()));
            }


            return condition;
        }
        else {
            // A variable block may be shorter than or equal to its maximum, so an empty value
            // passes.
            boolean condition = value.length() <= parseBlockLength(blockIndex);

            if (!condition) {
                Logger2.warn("a", String.format(Locale.getDefault(), "isValidLength: Invalid length! Exceeded! (cur=%d, max=%d, value=%s)",
                        value.length(), parseBlockLength(blockIndex), value));

                Logger2.verbose("a", String.format(Locale.getDefault(), "Invalid length! Exceeded! (cur=%d, max=%d, blockIndex=%d, def=%s)",
                        value.length(), parseBlockLength(0), blockIndex, super.toString()));
            }

            return condition;
        }
    }

    /**
     * @return total length of all values plus the code length
     */
    public final int totalLength() {
        // Adds the lengths of all values plus the code; "1234" and "56" with code "35" give 8.
        // This relies on values having one entry per block, which holds whenever the constructor
        // finishes.
        int sum = 0;

        for (int i = 0; i < blocks.size(); i++) {
            sum += ((String) values.get(i)).length();
        }

        return sum + code.length();
    }

    @Override
    @NonNull
    public final String toString() {
        // Shows only block 0's parsed length, even for multi-block data.
        Integer len = parseBlockLength(0);

        return String.format(Locale.getDefault(), "Value: %s, BLen: %s, PLen: %d, %s", values, blocks, len, super.toString());
    }
}
