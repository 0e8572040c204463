package modulelist;

/**
 * Receives the clicks on a module of the module list: the module itself, or its licence request.
 */
public interface ModuleListener {

    void onModuleClicked(String moduleId);

    void onModuleLicenseClicked(String moduleId);
}
