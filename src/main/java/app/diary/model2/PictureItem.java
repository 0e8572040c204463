/*
 * A DiaryMedia of type PICTURE whose debug string shows the title under the id label, the file
 * path and the isReady() flag.
 */
package app.diary.model2;

public final class PictureItem extends DiaryMedia {

    public PictureItem() {
        super(MediaType.PICTURE);
    }
    
    @Override
    public String toString() {
        return String.format(PICTUREITEM_TOSTRING,
                simpleName,
                getTitle(),
                getFilePath(),
                isReady());
    }

    public final String simpleName = PictureItem.class.getSimpleName();

    private final static String PICTUREITEM_TOSTRING =  "%s {id: %s, path: %s, isBlocked: %s}";

}
