package device;

/**
 * Device.getWorstStatus ranks states by code, so HIDE (-99) loses to every other state.
 */
public enum PowerState { SHUTDOWN(0), LINK(1), INFO(2), ERROR(3), BELL(4), HIDE(-99); /** The custom code associated to the power state. */ public final int code; /** Creates a new power state with the specified custom code. */ PowerState(int code) { this.code = code; } }
