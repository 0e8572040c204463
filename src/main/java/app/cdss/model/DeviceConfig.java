/*
 * Mutable bed, pattern and index triple; both strings start empty and index starts at 0.
 */
package app.cdss.model;

public final class DeviceConfig {
    public String bed = "";
    public String pattern = "";
    public int index;
}
