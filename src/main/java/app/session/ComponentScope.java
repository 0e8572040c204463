/*
 * Marker interface extending descriptors.Presenter without adding members.
 */
package app.session;

public interface ComponentScope extends descriptors.Presenter
{

}
