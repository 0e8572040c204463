/*
 * Response holding an insertion-ordered set of codes, null until assigned.
 */
package app.user;

public final class CodeSetHolder extends xml.CommandResponse {
    public java.util.LinkedHashSet codes;
}
