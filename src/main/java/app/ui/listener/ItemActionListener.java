/*
 * Callback for an action on a CounterMap item, plus a string check.
 */
package app.ui.listener;

import app.counters.CounterMap;

public interface ItemActionListener {

    void onItemAction(CounterMap item, int buttonA);

    boolean validate(String email);
}
