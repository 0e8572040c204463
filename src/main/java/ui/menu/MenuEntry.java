/*
 * Describes a menu entry built on MediaBase. It derives full and folder-relative paths from its
 * own folder fields and the inherited filename, and holds an optional icon loaded from a file path
 * or a resource.
 */
package ui.menu;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;


import app.archive.Logger2;
import app.content.model.MediaBase;
import app.motion.MotionUtils;

public final class MenuEntry extends MediaBase {
    public static final int DEFAULT_TYPE = 0;

    public String label;
    public String rootPath;
    public String folder;
    public String timeText;
    public Drawable icon;
    public boolean selected;
    public boolean enabled;

    /**
     * Instantiates a new Menu item.
     */
    public MenuEntry() {
        super();
        label = "";
        rootPath = "";
        folder = "";
        timeText = "00:00";
        icon = null;
        selected = false;
        enabled = false;
        mediaType = 1;
    }

    /**
     * Instantiates a menu item without default values.
     */
    public MenuEntry(int unused) {
    }

    /**
     * Gets path.
     *
     * @return the path
     */
    public String getPath() {
        // A null filename gives rootPath alone; otherwise rootPath "/data" with filename "a.png"
        // gives "/data/a.png".
        if (filename == null) {
            return rootPath + "";
        }
        return rootPath + "/" + filename;
    }

    /**
     * Gets base path.
     *
     * @return the folder-relative path
     */
    public String getBasePath() {
        // String concatenation turns a null filename into the text null, so folder "docs" gives
        // "docs/null".
        return folder + "/" + filename;
    }

    public void loadIconFromPath(final String path) {
        Logger2.verbose("a", "loadIconFromPath: path=".concat(path));
        // The drawable is decoded from the file at path and replaces any previous icon.
        icon = new BitmapDrawable(path);
    }

    public void loadIconResource(Context context, int iconResource) {
        // icon is replaced by whatever the helper returns for iconResource.
        icon = MotionUtils.getDrawableOrNull(context, iconResource);
    }

    @Override
    public String toString() {
        // Prints mediaId and the full path taken from getPath.
        return "{id=" + mediaId + ", fullpath=" + getPath() + "}";
    }
}
