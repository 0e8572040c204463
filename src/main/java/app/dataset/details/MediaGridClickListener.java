/*
 * Handles taps on a media grid cell by action code: 0 logs a delete request and shows a
 * confirmation dialog, 1 opens the media, and any other value starts an upload. Each path starts
 * from the cell's media and returns quietly when any object it needs is null. The listener must be
 * a VTDatasetMediaGridGroupUI, and for delete and upload its mediaHandler must be a MediaRowView;
 * other types throw ClassCastException. The row's DatasetController builder supplies the activity,
 * context and fragment these actions use.
 */
package app.dataset.details;

import android.content.Context;
import android.view.View;

import app.common.CallbackHandler;
import app.dialog.DialogManager;
import app.model4.PlaybackSession;
import app.vitals.dataset.DatasetController;
import app.vitals.datasets.BaseDatasetFragment;
import app.vitals.row.MediaRowView;
import app.vitals.row.ParameterRow;

import com.dorsaza.app.digistatmobile.BaseActivity;
import com.dorsaza.app.digistatmobile.modules.vitals.ui.VTDatasetMediaGridGroupUI;

public final class MediaGridClickListener implements View.OnClickListener{

    public final int action;
    public final MediaItemView2 host;


    public MediaGridClickListener(MediaItemView2 host,int action) {

        this.action = action;
        this.host = host;
    }

    @Override
    public void onClick(View v)
    {
        int i = this.action;
        MediaItemView2 hostInstance = this.host;
        switch (i)
        {
            case 0:{

                PlaybackSession mediaLocal2 = hostInstance.getMedia();


                // Without media there is nothing to delete, so the tap is ignored.
                boolean missing = mediaLocal2 == null;
                if (missing) {
                    return;
                }

                MediaItemListener listener = hostInstance.getListener();

                if (listener != null) {
                    VTDatasetMediaGridGroupUI ui= (VTDatasetMediaGridGroupUI)listener;
                    MediaRowListener receiverLocal = ui.mediaHandler;

                    missing = receiverLocal == null;
                    if (missing) {
                        return;
                    }else{
                        ParameterRow task = (MediaRowView)receiverLocal;
                        String name3 = mediaLocal2.getLabel();
                        androidx.savedstate.SavedStateHelpers.logInfo("onDeleteRequest: mediaLocal path: %s", 1, "d", new Object[]{name3});
                        DatasetController builder = task.builder;


                       // Activity and context are both optional: with no builder the dialog
                       // manager stays null and no dialog appears, and with no context the message
                       // text is null.
                       BaseActivity vtActivity=null;

                        if (builder!=null){
                            vtActivity= builder.getVtActivity();
                        }
                        DialogManager y=vtActivity!=null ? vtActivity.connectionHelper : null;

                        String x = null;
                        if (task.builder!=null){


                            Context appContext = task.builder.getAppContext();
                             // The dialog message is a string resource looked up through the app
                             // context.
                             x = appContext!=null?
                                    appContext.getString(2131952044):null;
                        }

                        // Without a dialog manager nothing is shown and the delete request goes no
                        // further.
                        if (y!=null){
                            DialogManager mm=y;

                            // The callback carries the group (through a CallbackHolder that drops the
                            // media cell), the row and the media so that it can
                            // act after confirmation.
                            CallbackHandler handler = new CallbackHandler(new CallbackHolder(0, ui), task, mediaLocal2, 14, false);
                            mm.showConfirmDialog(x, handler);

                        }

                        return;
                    }
                }
                return;
            }
            case 1:{

                // Opening needs only the media and a listener; no row handler or controller is
                // involved.
                PlaybackSession mediaLocal = hostInstance.getMedia();
                boolean missing = mediaLocal == null;
                if (missing) {
                    return;
                }

                MediaItemListener listener = hostInstance.getListener();
                boolean noListener = listener == null;
                if (noListener) {
                    return;
                }

                MediaItemListener listener3 = hostInstance.getListener();

                ((VTDatasetMediaGridGroupUI)listener3).openMedia(mediaLocal);
                return;
            }
            default:{
                // upload request, handled below
            }

        }

        // Upload path, reached by any action other than 0 and 1.
        PlaybackSession mediaLocal3 = hostInstance.getMedia();
        boolean  missing = mediaLocal3==null;
        if (missing==true) {
            return;
        }else{
            // The loader is shown as soon as media exists, before the listener, handler, builder
            // and fragment are checked.
            hostInstance.showLoader();
            MediaItemListener listener2 = hostInstance.getListener();

            boolean noListener = listener2 == null;
            if (noListener) {
                return;
            }
            MediaItemListener listener3 = hostInstance.getListener();

            MediaRowListener receiverLocal2 = ((VTDatasetMediaGridGroupUI)listener3).mediaHandler;

            missing = receiverLocal2 == null;
            if (missing) {
                return;
            }else{
                ParameterRow task2 = (MediaRowView)receiverLocal2;
                String name = mediaLocal3.getLabel();
                androidx.savedstate.SavedStateHelpers.logInfo("onUploadRequest: mediaLocal path: %s", 1, "d", new Object[]{name});
                DatasetController builder2 = task2.builder;
                boolean noBuilder = builder2 == null;
                if (noBuilder) {
                    return;
                }else{
                    BaseDatasetFragment fragment2 = builder2.fragment;
                    if (fragment2 == null) {
                        return;
                    }else{
                        // The fragment carries out the upload of the media item.
                        fragment2.uploadMediaItem(mediaLocal3);
                        return;
                    }
                }
            }
        }
    }
}
