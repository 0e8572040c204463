/*
 * Marker interface combining app.core.Lifecycle2 with AppEnvironment, adding no members of its
 * own.
 */
package app.session;

public interface AppComponent extends app.core.Lifecycle2, AppEnvironment
{

}
