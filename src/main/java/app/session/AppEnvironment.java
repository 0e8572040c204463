/*
 * Declares accessors for a navigator scope, a scheduler, an extension store and a callback
 * dispatcher, on top of the core Element and Listener contracts.
 */
package app.session;

import version.Scheduler;
import app.store.ExtensionRegistry;

public interface AppEnvironment extends app.core.Element, app.core.Listener
{

    public ComponentScope getNavigator();

    public Scheduler getScheduler();

    public ExtensionRegistry getStore();

    public app.fennelia.ui.CallbackDispatcher getNetwork();
}
