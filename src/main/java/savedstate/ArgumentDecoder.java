package savedstate;

import kotlinx.serialization.KSerializer;

import java.util.List;

public abstract class ArgumentDecoder {

    /**
     * Builds a single KSerializer from the given list of entries.
     */
    public abstract KSerializer decode(List node);
}
