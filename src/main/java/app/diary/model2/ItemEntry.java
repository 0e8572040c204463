/*
 * A phrase entry with an id, text, phrase type and parent id; the type starts as UNKNOW and the
 * other fields stay null until set.
 */
package app.diary.model2;

public final class ItemEntry {
    
    public Integer id;
    public String text;
    public PhraseType type;
    public Integer parentId;
    
    public ItemEntry() {
        this.type = PhraseType.UNKNOW;
    }
    
    /**
     * 
     * @return The string representation of this class.
     */
    @Override
    public String toString() {
        return String.format(ITEMENTRY_TOSTRING,
                id,
                text,
                type,
                parentId);
    }
    
    private final static String ITEMENTRY_TOSTRING = "{ Id: %s, Text: %s, Type: %s, ParentId: %s }";
}
