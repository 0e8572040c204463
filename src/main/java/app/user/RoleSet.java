package app.user;

public final class RoleSet extends app.messaging.CommandResponse {
    /**
     * Null until assigned; LinkedHashSet keeps first insertion order and drops duplicates.
     */
    public java.util.LinkedHashSet values;
}
