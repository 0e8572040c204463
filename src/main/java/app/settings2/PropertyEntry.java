/*
 * Record of one named setting, with its module, GUID and user name. Every field is final except
 * value, which stays public and writable.
 */
package app.settings2;

final public class PropertyEntry {
    public final String guid;
    public final String module;
    public final String name;
    /**
     * The only mutable field; getValue reads it directly.
     */
    public String value;
    public final String userName;

    public PropertyEntry(String _guid, String _module, String _name, String _value, String _userName) {
        guid = _guid;
        module = _module;
        name = _name;
        value = _value;
        userName = _userName;
    }

    public final String getValue() { return value; }

    /**
     * Renders, for example, {Name: n, Value: v, Module: m, GUID: g, UserName: u}; null fields
     * print as null.
     */
    @Override
    public final String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("{Name: ");
        builder.append(this.name);
        builder.append(", Value: ");
        builder.append(value);
        builder.append(", Module: ");
        builder.append(this.module);
        builder.append(", GUID: ");
        builder.append(this.guid);
        builder.append(", UserName: ");
        builder.append(this.userName);
        builder.append("}");
        return builder.toString();
    }
}
