package messaging;

/**
 * Base of a request that is written out as one XML document.
 */
public abstract class XmlSerializable {
    public abstract String makeXml();

    public final String build() {
        return makeXml();
    }
}
