/*
 * Base for pages that show a parameter's media files in a grid and track edits to them. The
 * parameter's mediaItems list is the source of truth. Binding and refresh turn it into a
 * pipe-joined file list, or, in edit mode, into Base64 XML naming only the added and deleted
 * files. loadItems builds the display entries in items for the adapter. Per-item added and deleted
 * flags drive isChanged and are cleared by setChanged. Subclasses must create items and adapter
 * before loadItems or deleteMediaItem run.
 */
package app.form;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Base64;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dorsaza.app.digistatmobile.R;

import java.io.File;
import java.util.ArrayList;

import app.archive.Logger2;
import app.collections.ViewUtils;
import app.content.model.Measurement;
import app.content.model.MediaItem;
import app.dataset.details.CallbackHolder;
import app.list2.ImageItemAdapter;
import app.motion.MotionUtils;
import app.ui.util2.FileUtils;
import ui.menu.MenuEntry;

public abstract class MediaListPage extends BasePage {

    public static final int DEFAULT_TYPE = 0;
    /**
     * First entry in the latest load whose image file was absent or unreadable; only this one is
     * requested again.
     */
    public MenuEntry firstMissing;
    public RecyclerView list;
    public ImageItemAdapter adapter;
    public ArrayList items;
    public GridLayoutManager layoutManager;

    public String title;
    public String subtitle;

    public MediaListPage(int id) {
        super(id);
        this.firstMissing = null;
        this.list = null;
        this.adapter = null;
        this.items = null;
        this.layoutManager = null;
        this.title = "";
        this.subtitle = "";
    }

    @Override
    public final void bindParameter(Measurement parameter) {
        super.bindParameter(parameter);

        // join the file names of all media items into the parameter value
        parameter.value = "";

        if (this.parameter.hasMediaItems()) {
            for (int i = 0; i < this.parameter.mediaItems.size(); ++i) {
                parameter.value += ((MediaItem) this.parameter.mediaItems.get(i)).filename;
                if (i != this.parameter.mediaItems.size() - 1) {
                    parameter.value += "|";
                }
            }
        }

        // Original and last value are set to the same string, so a freshly bound page starts
        // unchanged; e.g. items a.jpg and b.jpg give "a.jpg|b.jpg", and no items give "".
        this.setOriginalValue(parameter.value);
        this.setLastValue(parameter.value);
    }

    @Override
    public final boolean isChanged() {
        // The page counts as changed when any item carries an added or deleted flag, regardless of
        // the stored value strings.
        for (MediaItem item : (ArrayList<MediaItem>) this.parameter.mediaItems) {
            if (item.added || item.deleted) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final void refresh() {
        ViewUtils.logValue("updateLastValue: isEditMode=", "g", this.editMode);
        Measurement parameter = this.parameter;
        boolean editMode = this.editMode;
        String newValue = "";
        if (parameter.hasMediaItems()) {
            ArrayList mediaItems = parameter.mediaItems;
            if (editMode) {
                // in edit mode only the added and deleted files are sent, as Base64 encoded XML
                String added = "";
                String deleted = "";
                for (MediaItem item : (ArrayList<MediaItem>) mediaItems) {
                    // An item both added and deleted in the same session cancels out and appears
                    // in neither list.
                    if (item.added && !item.deleted) {
                        if (!added.isEmpty()) {
                            added = added.concat("|");
                        }
                        added = added + item.filename;
                    }
                    if (!item.added && item.deleted) {
                        if (!deleted.isEmpty()) {
                            deleted = deleted.concat("|");
                        }
                        deleted = deleted + item.filename;
                    }
                }
                String xml;
                if (!added.isEmpty()) {
                    xml = "<MediaEdit><Add>" + added + "</Add>";
                } else {
                    xml = "<MediaEdit>";
                }
                // For one added file x.aac and one deleted file y.aac the text is
                // <MediaEdit><Add>x.aac</Add><Delete>y.aac</Delete></MediaEdit>; with only
                // deletions the Add element is left out.
                String fullXml = (!deleted.isEmpty()
                        ? xml + "<Delete>" + deleted + "</Delete>" : xml) + "</MediaEdit>";
                // With nothing added or deleted the value stays empty rather than carrying an
                // empty MediaEdit element.
                if (!added.isEmpty() || !deleted.isEmpty()) {
                    // NO_WRAP keeps the Base64 text on a single line.
                    newValue = Base64.encodeToString(fullXml.getBytes(), Base64.NO_WRAP);
                }
            } else {
                // Outside edit mode the value is the full pipe-joined file list, as in
                // bindParameter.
                for (int i = 0; i < mediaItems.size(); i++) {
                    newValue = newValue + ((MediaItem) mediaItems.get(i)).filename;
                    if (i != mediaItems.size() - 1) {
                        newValue = newValue + "|";
                    }
                }
            }
        } else {
            Logger2.debug("g", "generateLastValueXML: no media items found");
        }
        setLastValue(newValue);
    }

    @Override
    public final void setChanged(boolean b) {
        // Whatever b is, the page is marked unchanged and every item's added and deleted flags are
        // cleared, so isChanged then returns false.
        super.setChanged(false);
        Logger2.verbose("g", String.format("setUnChanged: items=%s", this.parameter.mediaItems));
        for (MediaItem item : (ArrayList<MediaItem>) this.parameter.mediaItems) {
            item.added = false;
            item.deleted = false;
        }
    }

    public final void deleteMediaItem(String mediaId) {
        Context context = getHost().getHostContext();
        Logger2.verbose("g", "deleteMediaItem");

        // Ids are compared case-insensitively. In edit mode the item is only flagged, so refresh
        // can report it in the Delete list; otherwise it is dropped from the parameter outright.
        for (MediaItem item : (ArrayList<MediaItem>) this.parameter.mediaItems) {
            if (item.mediaId.equalsIgnoreCase(mediaId)) {
                if (this.editMode) {
                    item.deleted = true;
                } else {
                    this.parameter.mediaItems.remove(item);
                }
                // Leaving the loop right after remove avoids iterating further over a list that
                // has just been modified.
                break;
            }
        }

        for (MenuEntry entry : (ArrayList<MenuEntry>) this.items) {
            if (entry.mediaId.equalsIgnoreCase(mediaId)) {
                if (this.editMode) {
                    // In edit mode the file stays on disk and only the grid entry goes away.
                    this.items.remove(entry);
                    this.adapter.notifyDataSetChanged();
                    return;
                } else {
                    // Outside edit mode the file is deleted, and the grid entry is removed only if
                    // that deletion succeeded.
                    if (FileUtils.deleteFile(context, entry.getPath())) {
                        this.items.remove(entry);
                        this.adapter.notifyDataSetChanged();
                    }
                }
                break;
            }
        }
    }

    public void loadItems(Context context) {
        // items must already exist; it is cleared and refilled, and firstMissing starts empty for
        // this pass.
        this.items.clear();
        this.firstMissing = null;
        if (!this.parameter.hasMediaItems()) {
            return;
        }

        Drawable missingPicture = MotionUtils.getDrawableOrNull(context, R.drawable.needjpg);

        for (MediaItem property : (ArrayList<MediaItem>) this.parameter.mediaItems) {

            // Items flagged deleted in edit mode are hidden, although the parameter still holds
            // them.
            if (this.editMode && property.deleted) {
                continue;
            }
            MenuEntry entry = new MenuEntry();


            // When durationCode is not "-1", the media id is taken from the file name up to its
            // first dot, e.g. "abc.jpg" gives "abc", and durationCode becomes the entry label.
            if (!property.durationCode.equalsIgnoreCase("-1")) {
                property.mediaId = property.filename.split("\\.")[0];
                entry.mediaId = property.mediaId;
                entry.label = property.durationCode;
            } else {
                entry.mediaId = property.mediaId;
            }

            entry.filename = property.filename;
            entry.icon = missingPicture;
            entry.mediaType = 2;
            entry.rootPath = this.title;
            entry.folder = this.subtitle;
            entry.timeText = "";

            // Files are looked up with title as root path and subtitle as folder.
            File pic = new File(entry.getBasePath());
            if (!pic.exists()) {
                if (this.firstMissing == null) {
                    this.firstMissing = entry;
                }
            } else {
                try {
                    entry.loadIconFromPath(entry.getBasePath());
                    // A file that exists but leaves no icon, or throws while loading, is deleted
                    // and counted as missing, so it can be fetched again.
                    if (entry.icon == null) {
                        FileUtils.deleteFile(this.getHost().getHostContext(), entry.getPath());

                        if (this.firstMissing == null) {
                            this.firstMissing = entry;
                        }
                    }
                } catch (Exception ex) {
                    FileUtils.deleteFile(this.getHost().getHostContext(), entry.getPath());

                    if (this.firstMissing == null) {
                        this.firstMissing = entry;
                    }
                }
            }
            // Missing and unreadable entries are still listed and show the placeholder picture.
            this.items.add(entry);
        }

        // fetch the first missing or unreadable image again
        if (this.firstMissing != null) {
            for (MediaItem item : (ArrayList<MediaItem>) this.parameter.mediaItems) {
                if (item.mediaId.equalsIgnoreCase(this.firstMissing.mediaId)) {
                    // The host is asked to fetch only the first missing file, passing the item's
                    // durationCode and a callback back to this page.
                    this.getHost().saveImage(item.durationCode, this.firstMissing, new CallbackHolder(11, this));
                    break;
                }
            }
        }
    }
}
