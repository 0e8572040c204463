/*
 * A plain colour tag with id, display order, name and hex colour string, defaulting to id -1,
 * black and an empty name.
 */
package app.diary.model2;

public final class ColorTag {
    
    public int id;
    public String color;
    public String name;
    public int order;
    
    public ColorTag() {
        this.id = -1;
        this.color = "#000000";
        this.name = "";
    }
    
    public ColorTag(final int i, final int o, final String n, final String c) {
        // Defaults are set first, then every field is overwritten from the arguments.
        this();
        this.id = i;
        this.name = n;
        this.color = c;
        this.order = o;
    }
    
    public final boolean isValid() {
        // A default-built tag (id -1) is never valid; a null name throws.
        return this.id > 0 && this.name.length() > 0;
    }

    @Override
    public String toString() {
        return String.format(TAGCOLOR_TOSTRING,
                tag,
                id,
                name,
                color);
    }
    
    public final String tag = ColorTag.class.getSimpleName();
    
    private final static String TAGCOLOR_TOSTRING = "%s {id: %d, name: %s, color: %s}";

}
