/*
 * A mutable description of a module: its names, display text, version, links, ordering, favorite
 * flag and last status result. The string fields start empty rather than null, so toString can
 * call methods on them unless a caller assigns null.
 */
package app.modules2;

public final class ModuleDescriptor {
    public String moduleName = "";
    public String className = "";
    public String enabledFlag = "";
    public String title = "";
    public String subtitle = "";
    public String version = "";
    public String packageName = "";
    public String url = "";
    public String iconUrl = "";
    public int sortOrder = 0;
    public boolean favorite = false;
    public StatusResult lastResult = null;
    public String displayTitle = "";
    public String assetPath = "";
    public int darkAssetPath = 0;
    public boolean overridePath = false;

    @Override
    public final String toString() {
        // isEnabled prints true only when enabledFlag equals "true" ignoring case, so "TRUE" gives
        // true while any other text, including empty, gives false.
        String ret = new StringBuilder("{ModuleName: ").append(this.moduleName).append(", isEnabled: ").append(this.enabledFlag.equalsIgnoreCase("true")).append(", class: ").append(this.className).append("}").toString();
        return ret;
    }
}
