package app.modules;

/**
 * Work that a module hands on: its kind, the module it belongs to and the value it carries.
 */
public final class ModuleTask {

    public final int kind;
    public final Object module;
    public final Object value;

    public ModuleTask(int kind, Object module, Object value) {
        this.kind = kind;
        this.module = module;
        this.value = value;
    }
}
