/*
 * A mutable holder for module name, version, base URL and display mode. toString prints all of
 * them except displayMode.
 */
package moduleinfo;

public final class ModuleInfo {
    public String baseUrl;
    public String moduleName;
    public String version;
    public int displayMode;

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder("a {module: ");
        sb.append(moduleName);
        sb.append(", version: ");
        sb.append(version);
        sb.append(", baseUrl: ");
        sb.append(baseUrl);
        sb.append("}");
        return sb.toString();
    }
}
