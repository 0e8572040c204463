/*
 * Operations a domain screen offers: showing items, beds, messages and titles, setting busy state,
 * and moving back or forward.
 */
package core;

public interface DomainActions {

    void clear2();

    void setBed(BedInfo bed);

    void onBack();

    void onNext();

    void setBusy(boolean isBusy);

    void setTitle2(String title);

    void showItem(DomainItem item);

    void showMessage(String message);

    void updateItem(DomainItem item);
}
