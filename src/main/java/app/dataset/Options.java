/*
 * Four strings that start empty rather than null.
 */
package app.dataset;

public final class Options {
    public String fourth = "";
    public String third = "";
    public String second = "";
    public String first = "";
}
