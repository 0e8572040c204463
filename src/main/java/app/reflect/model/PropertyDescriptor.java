package app.reflect.model;

/**
 * A property as a callable member.
 */
public interface PropertyDescriptor extends CallableMember {
    /**
     * Whether this property has the 'lateinit' modifier.
     */
    boolean isLateinit();

    /**
     * Whether this property has the 'const' modifier.
     */
    boolean isConst();

    /**
     * The getter of this property.
     */
    ValueSymbol getGetter();
}
