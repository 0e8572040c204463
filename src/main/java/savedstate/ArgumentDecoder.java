package savedstate;

import app.state.SavedStateNode;

import java.util.List;

public abstract class ArgumentDecoder {

    /**
     * Builds a single SavedStateNode from the given list of entries.
     */
    public abstract SavedStateNode decode(List node);
}
