package listeners;

/**
 * A subscriber of a module, such as the SCM module, which the module tells of its updates.
 */
public interface ModuleListener {
}
