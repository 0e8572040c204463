// Stand-in for the data binding runtime's component interface (the runtime AAR is not on Maven Central).
package androidx.databinding;

/**
 * Supplies binding adapters to generated bindings; the app declares none.
 */
public interface DataBindingComponent {
}
