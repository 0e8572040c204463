package gs1;

import androidx.annotation.NonNull;

import app.archive.Logger2;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Definition of a GS1 code: its code, description and data blocks.
 */
public class Gs1Definition {

    public String code;
    public String description;
    // data lengths and types N/X of the blocks
    public ArrayList blocks;
    public ArrayList types;

    /**
     *
     * @param code 	code
     * @param desc 	description
     * @param lengths 	comma separated blocks such as N4 or X..30
     */
    public Gs1Definition(String code, String desc, String lengths, String unused) {
        blocks = new ArrayList<>();
        types = new ArrayList<>();

        this.code = code;
        this.description = desc;

        // Example: "N4,X...30" gives types "N" and "X" and blocks "4" and "...30". Variable blocks
        // need three dots to be recognised.
        for (String s : lengths.split(","))
        {
            // Each entry needs a type letter plus at least one more character, so "" or "N"
            // throws.
            if (s.isEmpty() || s.length() <= 1) {
                Logger2.warn("b", "setBlocks: WARN invalid data! " + s);
                throw new RuntimeException("Invalid data type: {" + s + "} block: " + lengths + ", code: " + this.code);
            }

            String type = s.trim().substring(0, 1);

            if (!type.equals("N") && !type.equals("X")) {
                throw new RuntimeException("Invalid data type: {" + type + "} block: " + lengths + ", code: " + this.code);
            }

            types.add(type);

            // The length text is stored unparsed; a non-number fails later in parseBlockLength.
            String data = s.trim().substring(1);

            blocks.add(data);
        }
    }

    /**
     *
     * @param blockIndex index of the block
     * @return fixed or maximum length of the block, without a leading "..."
     */
    public final int parseBlockLength(int blockIndex)
    {
        String len = (String) this.blocks.get(blockIndex);

        // "...30" gives 30 and "4" gives 4; any other text throws NumberFormatException.
        return Integer.parseInt(((String) this.blocks.get(blockIndex)).startsWith("...") ? len.substring(3) : len);
    }

    @NonNull
    @Override
    public String toString()
    {
        boolean isFixedLength = true;
        for (Object block : blocks) {
            // fixLen is false as soon as one block is variable.
            if (((String) block).startsWith("...")) {
                isFixedLength = false;
                break;
            }
        }

        return String.format(Locale.getDefault(), "{code: %s, desc: %s, fixLen: %s, blocks: %d}",
                code, description, isFixedLength, blocks.size()) ;
    }

    /**
     * Gs1Data calls this implicitly and fills every field itself; otherwise all fields stay null.
     */
    public Gs1Definition() {}
}
