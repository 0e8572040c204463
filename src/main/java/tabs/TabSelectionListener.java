/*
 * Subinterface of TabListener that adds no methods of its own.
 */
package tabs;

public interface TabSelectionListener extends TabListener {
}
