/*
 * Holds one ConfirmFragment, fixed at construction.
 */
package identity.ui;

public final class PatientItemHolder {
    public final ConfirmFragment item;

    public PatientItemHolder(ConfirmFragment confirmFragment) {
        this.item = confirmFragment;
    }
}
