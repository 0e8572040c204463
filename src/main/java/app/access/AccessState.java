/*
 * Holds two public flags, allowed and enabled, that callers set directly; the pair counts as
 * active only when both are true.
 */
package app.access;

public final class AccessState
{
    public boolean allowed, enabled;

//----------------------------------------------------------------------------------------------------------------------
    public boolean isActive() {
        // Active needs both flags, so an enabled but not allowed state is not active, even though
        // isEnabled still returns true.
        return allowed && enabled;
    }

//----------------------------------------------------------------------------------------------------------------------
    public boolean isEnabled() {
        return enabled;
    }

//----------------------------------------------------------------------------------------------------------------------
    @Override
    public String toString() {
        return "{allowed: "+ allowed +", enabled: "+ enabled +'}';
    }
}
