package app.domain;

import java.util.HashMap;

/**
 * The status of one domain: the access level it grants to each module, by module name.
 */
public final class DomainStatusEntry {
    public final HashMap<String, Integer> moduleLevels = new HashMap<>();

    /**
     * The level granted to the module, 0 when the domain names none.
     */
    public final int getModuleLevel(String moduleName) {
        Integer level = this.moduleLevels.get(moduleName);
        return level == null ? 0 : level;
    }
}
