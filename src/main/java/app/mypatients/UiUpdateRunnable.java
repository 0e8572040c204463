/*
 * Carries out user interface changes for PatientSearchFragment. Mode 0 switches tabs: when
 * selectedTab is not 1 it selects and shows the search tab, otherwise the domain tab, and either
 * way it hides the keyboard. Any other mode gives the domain adapter the owner's current
 * domainItems and redraws it.
 */
package app.mypatients;

public final class UiUpdateRunnable implements Runnable
{
    public final int mode;
    public final PatientSearchFragment owner;

    @SuppressWarnings("SameParameterValue")
    public UiUpdateRunnable(PatientSearchFragment owner, int mode)
    {
        this.mode   = mode;
        this.owner  = owner;
    }

    @Override
    public void run()
    {
        switch (mode)
        {
        case 0:
            if (owner.selectedTab != 1)
            {
                owner.searchTab.select();
                owner.showSearchTab();

                if (owner.activity != null)
                    owner.activity.hideKeyboard();
            }
            else
            {
                owner.domainTab.select();
                PatientSearchFragment.showDomainTab(owner);

                if (owner.activity != null)
                    owner.activity.hideKeyboard();
            }
            break;
        default:
            // The adapter receives the owner's list reference and is then told to redraw
            // everything.
            owner.domainAdapter.items = owner.domainItems;
            owner.domainAdapter.notifyDataSetChanged();
            break;
        }
    }
}
