/*
 * An audio diary media item that adds a duration and a file extension to DiaryMedia, with a
 * validity check and a formatted debug string.
 */
package app.diary.model2;

public final class AudioItem extends DiaryMedia {
    
    public long duration;
    public String extension;
    
    public AudioItem() {
        super(MediaType.AUDIO);
    }
    
    @Override
    public String toString() {
        return String.format(AUDIOITEM_TOSTRING,
                simpleName,
                getKind(),
                getTitle(),
                extension,
                duration,
                isValid(),
                isReady());
    }
    
    final boolean isValid() {
        // Valid only when uuid and type name are non-empty, duration is positive and an extension
        // is set, so duration 0 fails even with every string filled; a null uuid throws.
        if (getUuid().length() > 0 && getTypeName() != null && getTypeName().length() > 0 && duration > 0 && extension != null && extension.length() > 0) {
            return true;
        } else {
            return false;
        }
    }

    public final String simpleName = AudioItem.class.getSimpleName();
    
    private final static String AUDIOITEM_TOSTRING = "%s {type: %s, id: %s, ext=%s, duration: %d, isValid: %s, isBlocked: %s}";

}
