/*
 * A DiaryMedia of type FILE whose debug string shows the title under the id label, the file path
 * and the isReady() flag.
 */
package app.diary.model2;

public final class FileItem extends DiaryMedia {
    
    public FileItem() {
        super(MediaType.FILE);
    }
    
    @Override
    public String toString() {
        return String.format(FILEITEM_TOSTRING,
                simpleName,
                getTitle(),
                getFilePath(),
                isReady());
    }

    public final String simpleName = FileItem.class.getSimpleName();

    private final static String FILEITEM_TOSTRING = "%s {id: %s, path: %s, isBlocked: %s}";

}
