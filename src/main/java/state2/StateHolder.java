/*
 * Component that creates one ActionListener when constructed and exposes it as the final state
 * field.
 */
package state2;

import app.messages2.ActionListener;
import core.Component;

public final class StateHolder implements Component {

    public final ActionListener state;

    public StateHolder() {
        state = new ActionListener();
    }



}
