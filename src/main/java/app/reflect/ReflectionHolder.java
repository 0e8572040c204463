/*
 * Holds a static TaskDispatcher slot, null until assigned, and one eagerly created instance.
 */
package app.reflect;

import app.ui.dispatch.TaskDispatcher;

public final class ReflectionHolder {
    public static TaskDispatcher converter = null;
    public static final ReflectionHolder instance = new ReflectionHolder(); // Singleton
}
