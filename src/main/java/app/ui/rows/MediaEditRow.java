/*
 * Base row for a parameter's media attachments, images or audio, shown as a four-column grid of
 * MenuEntry items. setupGrid builds the items list from the parameter's MediaItem list through
 * refreshMediaItems and hands it to an ImageItemAdapter. removeItemByName deletes or marks
 * entries, and generateMediaFileInfo prepares a new id and file name. The row's value is the
 * attached file names joined by '|', built in bindParameter and refresh; in edit mode refresh
 * instead encodes the added and deleted names as a Base64 MediaEdit block. isChanged and
 * setChanged(false) read and clear the added and deleted flags on the media items.
 */
package app.ui.rows;

import com.dorsaza.app.digistatmobile.R;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Base64;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.ArrayList;
import java.util.UUID;

import app.archive.Logger2;
import app.collections.ViewUtils;
import app.content.model.Measurement;
import app.content.model.MediaItem;
import app.dispatch.CommandDispatcher;
import app.list2.ImageItemAdapter;
import app.motion.MotionUtils;
import app.fennelia.ui.CallbackDispatcher;
import app.ui.util2.FileUtils;
import app.vitalsigns.dataset.VitalSignsBaseFragment;
import ui.menu.MenuEntry;

/**
 * Media Edit Row
 */
public abstract class MediaEditRow extends BaseRowView {

    /**
     * The mode of a row that is not adding media.
     */
    public static final int MODE_NONE = 0;

    /**
     * What the row is doing, set by its click handler (2 while a picture is taken).
     */
    public int mode = MODE_NONE;

    /**
     * Grid entries shown by imageAdapter. The list stays null until setupGrid creates it, so
     * refreshMediaItems and removeItemByName need setupGrid to have run first.
     */
    public ArrayList<MenuEntry> items = null;

    /**
     * Set in bind to the app directory path returned for the text_item_add string; image entries
     * use it as their rootPath.
     */
    public String labelAdd = "";

    /**
     * Set in bind from text_item_delete in the same way; image entries use it as their folder.
     */
    public String labelDelete = "";

    /**
     * Set in bind from label_default. refreshMediaItems does not read it; audio entries call the
     * same path helper with label_default directly.
     */
    public String labelDefault = "";

    public RecyclerView rvMedias = null; // items list hosted for medias (images)

    public GridLayoutManager mediaLayoutManager = null;

    /**
     * Adapter over items. removeItemByName notifies it after each removal, so it must exist before
     * any removal.
     */
    public ImageItemAdapter imageAdapter = null;

    /**
     * First image entry in the last refresh whose file was missing or failed to load. Only this
     * one entry is requested through saveImage per refresh.
     */
    public MenuEntry thumbItem = null;

    // new media
    public String mediaId = "";
    public final String mediaPath = "";
    public String mediaFileName = "";

    public MediaEditRow(int layoutId) {
        super(layoutId);
    }

    public final void setMode(int mode) {
        this.mode = mode;
    }


    @Override
    public void bind(@NonNull final VitalSignsBaseFragment f,  @NonNull View v) {
        // The base binding runs first; the three path fields are then set from the fragment's
        // context.
        super.bind(f, v);

        labelAdd = FileUtils.getAppDirectory(f.getContext(), f.getContext().getString(R.string.text_item_add));
        labelDelete = FileUtils.getAppDirectory(f.getContext(), f.getContext().getString(R.string.text_item_delete));
        labelDefault = FileUtils.getAppDirectory(f.getContext(), f.getContext().getString(R.string.label_default));
    }

    /**
     * Matches mediaId against fileName, ignoring case. In edit mode the MediaItem is only flagged
     * deleted and the grid entry hidden, so refresh can report the removal. Otherwise the
     * MediaItem is removed outright, and the grid entry is dropped only if deleting its file
     * succeeds. Each loop stops right after its first match, and that break also keeps the
     * for-each loop from stepping on after a removal.
     */
    public final void removeItemByName(String fileName) {
        Context ctx = controller.getHostContext();

        // update list of parameter item medias
        for (MediaItem mi : parameter.mediaItems) {
            if (mi.mediaId.equalsIgnoreCase(fileName)) {
                if (editMode) {
                    // on edit mode, just mark for deletion
                    mi.deleted = true;
                }
                else {
                    // normal mode, just full remove item on list!
                    parameter.mediaItems.remove(mi);
                }
                break;
            }
        } //for

        for (MenuEntry me : items) {
            if (me.mediaId.equalsIgnoreCase(fileName) == true) {
                if (editMode) {
                    // in edit mode, just hide item from list! removal on save
                    this.items.remove(me);
                    this.imageAdapter.notifyDataSetChanged();
                }
                else {
                    // normal mode, delete now!

                    // remove media file on filesystem
                    if (FileUtils.deleteFile(ctx, me.getPath())) {
                        this.items.remove(me);
                        this.imageAdapter.notifyDataSetChanged();
                    }
                }
                break;
            }
        } //for
    }

    /**
     * Replaces mediaId with a random UUID. Type 2 (image) names the file id.jpg and type 3 (audio)
     * names it id.aac, so id "abc" with type 3 gives "abc.aac". Any other type only logs a warning
     * and keeps the previous mediaFileName, although mediaId has already changed.
     */
    public final void generateMediaFileInfo(int typeCode) {
        // generate ID and new filename
        this.mediaId = UUID.randomUUID().toString();

        if (typeCode == 2) {
            // Setup filename
            this.mediaFileName = mediaId + ".jpg";
        }
        else if (typeCode == 3) {
            // Setup filename
            this.mediaFileName = mediaId + ".aac";
        }
        else {
            Logger2.warn("e", "generateNewMediaFileInfo: WARN: Media type not supported! "+ ViewUtils.typeName(typeCode));
        }

        Logger2.verbose("e", "generateNewMediaFileInfo: id="+this.mediaId+", path="+this.mediaPath+", filename="+this.mediaFileName);
    }


    /**
     * Rebuilds items from the parameter's media list without notifying the adapter, so callers do
     * that themselves, as setupGrid does. With no media items it returns early and leaves items as
     * they were. Type 7 builds image entries, type 8 builds audio entries, and any other type only
     * logs.
     */
    public final void refreshMediaItems(@NonNull Context ctx) {
        Logger2.verbose("e", "refreshMediaItems: editable item="+parameter);

        if (parameter.hasMediaItems() == false) {
            return;
        }

        // images
        if (ViewUtils.typeOf(parameter.typeCode) == 7) {
            // thumbItem is reset so the download candidate is chosen afresh from this pass only.
            items.clear();
            thumbItem = null;

            if (parameter.hasMediaItems()) {
                final Drawable drawable = MotionUtils.getDrawableOrNull(ctx, R.drawable.media_image_draw);

                for (MediaItem mi : parameter.mediaItems) {
                    // cleanup items
                    if ((editMode == true) && (mi.deleted == true)) {
                        continue;
                    }

                    MenuEntry me = new MenuEntry();
                    // A durationCode other than "-1" rederives mediaId from the file name up to
                    // its first dot, so "abc.jpg" gives "abc", and the code becomes the entry's
                    // label.
                    if (mi.durationCode.equalsIgnoreCase("-1") == false) {
                        mi.mediaId = mi.filename.split("\\.")[0];
                        me.label = mi.durationCode;
                    }
                    me.mediaId = mi.mediaId;
                    me.filename = mi.filename;
                    me.icon = drawable;
                    me.mediaType = 2;
                    me.rootPath = labelAdd;
                    me.folder = labelDelete;
                    me.timeText = "";

                    // try to load from disk
                    File checkFile = new File(me.getBasePath());
                    if (checkFile.exists() == false) {
                        // enable first thumb to download
                        if (thumbItem == null) {
                            thumbItem = me;
                        }
                    }
                    else {
                        // try to load!
                        try {
                            me.loadIconFromPath(me.getBasePath());
                            if (me.icon == null) {
                                // removed ! remove from disk & try download!
                                FileUtils.deleteFile(getItem().getHostContext(), me.getPath());

                                // enable first thumb to download
                                if (thumbItem == null) {
                                    thumbItem = me;
                                }
                            }
                        }
                        catch (Exception ex) {
                            // removed ! remove from disk & try download!
                            FileUtils.deleteFile(getItem().getHostContext(), me.getPath());

                            // enable first thumb to download
                            if (thumbItem == null) {
                                thumbItem = me;
                            }
                        }
                    }

                    this.items.add(me);
                } // for items

                Logger2.verbose("e", "refreshMediaItems_Image: ThumbToDownload! "+thumbItem);
                // The thumb's MediaItem is found again by mediaId to pass its durationCode to
                // saveImage. The result comes back through a CallbackDispatcher with code 12 and
                // this row.
                if (thumbItem != null) {
                    for (MediaItem mi : parameter.mediaItems) {
                        if (mi.mediaId.equalsIgnoreCase(thumbItem.mediaId)) {
                            getItem().saveImage(mi.durationCode, thumbItem, new CallbackDispatcher(12, this));
                            break;
                        }
                    }
                }
            }
        }
        // audio
        else if (ViewUtils.typeOf(parameter.typeCode) == 8) {
            items.clear();

            // Every audio entry gets the audio icon and its duration text. Entries whose file is
            // missing switch to the not-available icon and are not downloaded.
            final Drawable drawable = MotionUtils.getDrawableOrNull(ctx, R.drawable.media_audio_draw);

            // show local cached files with audio
            if (parameter.hasMediaItems()) {
                for (MediaItem mi : parameter.mediaItems) {
                    // cleanup items
                    if ((editMode == true) && (mi.deleted == true)) {
                        continue;
                    }

                    MenuEntry me = new MenuEntry();
                    if (mi.durationCode.equalsIgnoreCase("-1") == false) {
                        mi.mediaId = mi.filename.split("\\.")[0];
                    }
                    me.mediaId = mi.mediaId;
                    me.filename = mi.filename;
                    me.icon = drawable;
                    me.mediaType = 3;
                    // Unlike image entries, the root path is recomputed for each entry from
                    // label_default instead of being taken from the label fields.
                    me.rootPath = FileUtils.getAppDirectory(controller.getHostContext(), controller.getHostContext().getString(R.string.label_default));
                    me.timeText = mi.getDurationText();

                    controller.getHostContext();
                    if (FileUtils.fileExists(me.getPath()) == false) {
                        // show a not found icon
                        me.loadIconResource(ctx, R.drawable.media_audio_na);
                    }

                    this.items.add(me);

                } // for items
            }
        } //aud
        else {
            // unknown
            Logger2.warn("e", "refreshMediaItems: WARN: type not supported! item="+parameter);
        }
    }


    /**
     * rvMedias must be set before this runs, because it is used without a check. The method
     * creates a fresh items list, fills it, and attaches an adapter that reports clicks to a
     * CommandDispatcher with code 12. singleLayout selects the adapter's alternate layout, and the
     * grid always has four columns.
     */
    public final void setupGrid(Context ctx, boolean singleLayout) {
        this.items = new ArrayList<>();
        this.refreshMediaItems(ctx);

        // setup image list adapter
        this.imageAdapter = new ImageItemAdapter(items);
        this.imageAdapter.useAltLayout = singleLayout;

        // add event listener
        this.imageAdapter.listener = new CommandDispatcher(12, this);

        int spanX = 4;

        // Initialize Recycler view layout manager
        this.mediaLayoutManager = new GridLayoutManager(ctx, spanX);

        // let the layout manager measure its content
        this.mediaLayoutManager.setAutoMeasureEnabled(true);

        // Set layout manager
        rvMedias.setLayoutManager(mediaLayoutManager);

        ViewUtils.setupRecyclerView(rvMedias);

        // Content changes then does not make the layout size change
        rvMedias.setHasFixedSize(false);

        // Set adapter to list
        this.rvMedias.setAdapter(imageAdapter);
        this.imageAdapter.notifyDataSetChanged();
    }


    @Override
    public final void bindParameter(Measurement dest) {
        super.bindParameter(dest);
        // Overwrites the destination value with every file name joined by '|', including items
        // flagged deleted, so a.jpg and b.jpg give "a.jpg|b.jpg". An empty list leaves the value
        // empty, and the same string becomes both the original and the last value.
        dest.value = "";
        if (parameter.hasMediaItems()) {
            for (int index=0; index<parameter.mediaItems.size(); index++) {
                MediaItem mi = parameter.mediaItems.get(index);
                dest.value = dest.value + parameter.mediaItems.get(index).filename;
                if (index != parameter.mediaItems.size()-1) {
                    dest.value += "|";
                }
            } //for
        }

        setOriginalValue(dest.value);
        setLastValue(dest.value);
    }

    /**
     * Text values play no part here: the row counts as changed only while some MediaItem carries
     * an added or deleted flag.
     */
    @Override
    public final boolean isChanged() {
        // any added or deleted media counts as a change
        for (MediaItem mi : (ArrayList<MediaItem>) parameter.mediaItems) {
            if (mi.added || mi.deleted) {
                return true;
            }
        }
        return false;
    }

    /**
     * Fetch value from text view and update last value buffer
     */
    @Override
    public final void refresh() {
        // Without media items, lastValue is left unchanged.
        if (parameter.hasMediaItems()) {

            String value = "";

            // if in edit mode, just update removed/added/deleted entries
            if (editMode) {
                // populate all
                String addItems = "";
                String delItems = "";
                // An item that is both added and deleted falls into neither list, so adding and
                // then removing a file in one session cancels out.
                for (MediaItem mi : parameter.mediaItems) {
                    if ((mi.added == true) && (mi.deleted == false)) {
                        // A '|' goes before each name except the first, so two added files give
                        // "a.jpg|b.jpg".
                        addItems = (addItems.isEmpty() ? addItems : addItems + "|");
                        addItems += mi.filename;
                    }
                    if ((mi.added == false) && (mi.deleted == true)) {
                        delItems = (delItems.isEmpty() ? delItems : delItems + "|");
                        delItems += mi.filename;
                    }
                } //for

                // build events data
                String result = "<MediaEdit>";
                if (addItems.isEmpty() == false) {
                    result += "<Add>" + addItems + "</Add>";
                }
                if (delItems.isEmpty() == false) {
                    result += "<Delete>" + delItems + "</Delete>";
                }
                result += "</MediaEdit>";

                // Store value
                if ((addItems.isEmpty() == false) || (delItems.isEmpty() == false)) {
                    // This runs only when something was added or deleted; otherwise the value
                    // stays empty and the XML is dropped. For one added a.jpg, the text
                    // <MediaEdit><Add>a.jpg</Add></MediaEdit> is stored Base64 encoded without
                    // line breaks.
                    String encodedSource = Base64.encodeToString(result.getBytes(), Base64.NO_WRAP);
                    value = encodedSource;
                }
            }
            else {
                // just marshall to simple string
                for (int index=0; index<parameter.mediaItems.size(); index++) {
                    // Outside edit mode, the value is the same '|'-joined list that bindParameter
                    // builds.
                    MediaItem mi = parameter.mediaItems.get(index);
                    value = value + parameter.mediaItems.get(index).filename;
                    if (index != parameter.mediaItems.size()-1) {
                        value = value + "|";
                    }
                } //for
            } //not edit mode

            // finally update last value as expected
            setLastValue(value);
        }
    }

    @Override
    public final void setChanged(boolean value) {
        // Setting true only defers to the base class. Setting false also forces changed to false
        // after the base call and clears the flags, so isChanged then returns false too.
        super.setChanged(value);

        // when set to unchanged, clear the added/deleted flags of all media items
        if (value == false) {
            Logger2.verbose("d", "setUnChanged");
            changed = false;

            Logger2.verbose("e", "setUnChanged: items="+ parameter.mediaItems);
            for (MediaItem mi : parameter.mediaItems) {
                mi.added = false;
                mi.deleted = false;
            }
        }
    }

} //end class
