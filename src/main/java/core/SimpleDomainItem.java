/*
 * A domain item with no bed or patient, known only by a fixed key.
 */
package core;

public final class SimpleDomainItem extends DomainItem {

    public final String key;

    public SimpleDomainItem(final String key) {
        this.key = key;
    }
}
