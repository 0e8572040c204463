/*
 * Runs one of several UI callbacks chosen by an integer kind, with the owner, payload and extra
 * fields cast to the types that kind expects. A task is built with its four values and later
 * executed through Runnable.run, where the matching branch reads them. A value of the wrong type
 * for its kind makes the cast at the top of that branch throw when the task runs. Branches notify
 * visible fragments of rule or picture results, forward parsed messages to a device parameter
 * callback, update media rows after an upload, rebuild chart labels under a lock and post a
 * follow-up task, or attach uploaded diary media.
 */
package app.cdss

import android.net.Uri
import android.os.Handler
import app.archive.Logger2
import app.carousel.TaskRunnable
import app.cdss.messages.ItemHolderB
import app.cdss.model.DeviceAssignment
import app.cdss.ui.DeviceParameterInfoCallback
import app.cdss.ui.RuleFragment
import app.diary.model.DomainItem
import app.diary.model2.DiaryMedia
import app.diary.ui.DiaryNoteFragment2
import app.error.ErrorInfo
import app.error.ServerError
import types.MediaType
import xml.ParsedMessage
import app.velrarel.OnlineChartRequest
import app.model4.PlaybackSession
import common.ToastUtils
import app.vitals.datasets.DelegatingCallback
import app.vitals.datasets.VitalsDatasetFragment
import app.vitals.row.CallbackHandler
import app.vitals.row.MediaRowView
import app.vitals.row.PanelRow
import com.dorsaza.app.digistatmobile.R
import com.dorsaza.app.digistatmobile.modules.zentalin.CCModule
import com.dorsaza.app.digistatmobile.modules.diary.webservices.dto.DiaryMediaDTO
import com.dorsaza.app.digistatmobile.modules.online.OLActivity
import com.dorsaza.app.digistatmobile.modules.online.OLModule
import com.dorsaza.app.digistatmobile.modules.vitals.VTActivity
import com.dorsaza.commonlib.exception.UMSError
import kotlin.jvm.internal.Ref
import java.io.File
import java.util.ArrayList

/**
 * Holds the kind selector and three untyped slots, each read-only once a constructor sets it, so a
 * task carries fixed inputs to whichever thread later calls run.
 */
class DispatchTask : Runnable
{
    // Selects the branch in run; the secondary constructor always sets 9.
    val kind: Int
    // The object the branch acts on, such as a module, activity, view or request, depending on
    // kind.
    val owner: Any?
    val payload: Any?
    val extra: Any?

    constructor(owner: Any?, payload: Any?, kind: Int, extra: Any?)
    {
        this.kind = kind
        this.owner = owner
        this.payload = payload
        this.extra = extra
    }

    // Covers the unchecked casts of the chart body to ArrayList<Any?> in kinds 10 and 11.
    @Suppress("UNCHECKED_CAST")
    override fun run()
    {
        // Any kind outside 0, 1 and 6 to 12, including a negative one, falls through to the diary
        // attachment branch.
        when (kind)
        {
            // Kind 0: owner is a CCModule, payload a DeviceAssignment and extra an optional
            // ServerError; nothing happens when the module has no activity.
            0 ->
            {
                val module = owner as CCModule
                val acquisition = payload as DeviceAssignment
                val error = extra as ServerError?
                val activity = module.activity ?: return;
                Logger2.debug(activity.logTag, String.format("onCCAcquisition: error=%s, acquisition=%s", error, acquisition))
                if (error != null)
                {
                    Logger2.verbose(activity.logTag, String.format("onCCAcquisition: error=%s", error.formatMessage()))
                }

                // Every visible RuleFragment receives both the assignment and the error, whether
                // or not an error is present; hidden ones are skipped.
                for (fragment in activity.fragments2)
                {
                    if (fragment != null && fragment is RuleFragment)
                    {
                        if (fragment.isVisible)
                        {
                            fragment.onRuleConfigured(acquisition, error)
                        }
                    }
                }

                // The activity's callback handler gets the assignment only on success, and only
                // after the fragments were notified.
                if (error == null)
                {
                    val handler = activity.callbackHandler
                    if (handler != null)
                    {
                        handler.onResult(acquisition)
                    }
                }
            }

            // Kind 1: extra is a Ref.ObjectRef whose element holds the error; it is read when the
            // task runs, not when it was built, so a value set into the reference in between is
            // the one used.
            1 ->
            {
                val module = owner as CCModule
                val message = payload as ParsedMessage
                val errorRef = extra as Ref.ObjectRef<*>
                try
                {
                    val handler = module.handler
                    if (handler != null)
                    {
                        // The message must be an ItemHolderB; otherwise the cast throws inside the
                        // try, the stack trace is printed and the handler is not called.
                        val items = (message as ItemHolderB).items
                        val error = errorRef.element as ErrorInfo?
                        (handler as DeviceParameterInfoCallback).onParameterInfo(error, items)
                    }
                }
                catch (ex: Exception)
                {
                    ex.printStackTrace()
                }
            }

            // Kind 6: payload and extra are references whose elements are the picture Uri and the
            // error, either of which may be null.
            6 ->
            {
                val activity: VTActivity = owner as VTActivity
                val path = (payload as Ref.ObjectRef<*>).element as Uri?
                val error = (extra as Ref.ObjectRef<*>).element as UMSError?

                for (fragment in activity.fragments2)
                {
                    if (fragment != null)
                    {
                        if (fragment is VitalsDatasetFragment)
                        {
                            if (fragment.isVisible)
                            {
                                Logger2.debug("d", String.format("notifyPictureTaken: filePath: %s , error: %s", path?.path, error?.message))

                                val msg = String.format("onPictureTaken: bitmap=%s", path)
                                Logger2.verbose(fragment.TAG, msg)

                                // A visible dataset fragment must already have an adapter; the !!
                                // throws otherwise.
                                val adapter = fragment.datasetAdapter!!

                                Logger2.debug("a", String.format("onPictureTaken: bitmap=%s, callback=%s", path?.path, if (adapter.listener == null) "null" else CallbackHandler::class.java.simpleName))
                                // On error the user is told the image was not saved; with a
                                // listener set, handling for that fragment stops, while without
                                // one it still goes on to the path checks.
                                if (error != null)
                                {
                                    Logger2.warn("a", String.format("notifyPictureTaken:: ERR: %s", error.message))
                                    adapter.showToast(adapter.getStringRes(R.string.msg_image_not_saved))
                                    if (adapter.listener != null)
                                    {
                                        continue
                                    }
                                }

                                // A Uri that is present is passed straight to the adapter.
                                if (path != null)
                                {
                                    adapter.onPictureTaken(path)
                                    continue
                                }

                                // Without a Uri, the adapter's itemId is taken as a file path and
                                // wrapped as a file Uri; any failure there shows the same
                                // not-saved message.
                                try
                                {
                                    val uri = Uri.fromFile(File(adapter.itemId))
                                    adapter.onPictureTaken(uri)
                                }
                                catch (ex: Exception)
                                {
                                    Logger2.warn("a", String.format("notifyPictureTaken:: ERR: %s", ex.message))
                                    adapter.showToast(adapter.getStringRes(R.string.msg_image_not_saved))
                                }
                            }
                        }
                    }
                }


            }
            // Kind 7: payload is the OLActivity and extra the error; the activity is told the
            // widgets loaded, with that error and null as second argument.
            7 ->
            {
                val mediaPlanning = ArrayList<Any?>()
                val generatedSeries = ArrayList<Any?>()

                val module = owner as OLModule
                val error = extra as ErrorInfo?
                val activity = payload as OLActivity
                // The collected rows are read before the queried items.
                val mediaRow = module.patientDataAsRowsRep
                mediaRow.getDataRowsList()
                mediaRow.getQueriedList()
                activity.onWidgetsLoaded(error, null)
            }

            8 ->
            {
                // Kind 8: extra must be a non-null String because the cast is not nullable, and
                // the first argument to onGetPatientPage is always null here.
                val module = owner as OLActivity
                val context = payload as DomainItem?
                val error = extra as String
                module.onGetPatientPage(null, context, error)
            }

            9 ->
            {
                // Kind 9: payload is the media GUID and extra the optional upload error, as the
                // secondary constructor sets them.
                val view = owner as MediaRowView
                val mediaGUID = payload as String

                Logger2.debug("d", String.format("updateOnUploadResponse:: mediaGUID: %s", mediaGUID))

                val error = extra as ErrorInfo?
                try
                {
                    // On error the local media is paused. When there is a grid group, its progress
                    // is cleared. No success handling runs.
                    if (error != null)
                    {
                        val source = view.getLocalMediaByGUID(mediaGUID)
                        if (source != null)
                        {
                            source.isPaused = true
                        }

                        // without a grid group only the pause is recorded
                        val group = view.mediaGridGroup
                        if (group != null)
                        {
                            group.clearProgress(mediaGUID)
                            return
                        }
                        return
                    }

                    val item = view.item
                    // first throws when no history session has this GUID, and item!! throws when
                    // the view has no item; both land in the catch below, which clears the
                    // progress and shows an upload error toast.
                    val session = item!!.history.first { it.sessionId == mediaGUID }

                    // Success resumes the session, binds its remote info to the grid and saves the
                    // selected GUIDs.
                    session.isPaused = false

                    val group = view.mediaGridGroup
                    // The safe call skips its arguments too, so a null remoteInfo throws into the
                    // catch only when a grid group exists.
                    group?.bindRemoteInfo(mediaGUID, session.remoteInfo!!)

                    view.saveSelectedGuids()
                }
                catch (ex: Exception)
                {
                    Logger2.debug("d", String.format("updateOnUploadResponse::ERR: %s", ex.message))

                    run {
                        val group = view.mediaGridGroup
                        group?.clearProgress(mediaGUID)
                    }

                    run {
                        val builder = view.getBuilder()
                        // The toast needs an activity from the builder; with no app context the
                        // message passed is null.
                        builder?.getActivity()?.let { activity ->
                            val appCtx = view.getBuilder()?.getAppContext()
                            val msg = if (appCtx == null) null else appCtx.getString(R.string.report_upload_error);
                            ToastUtils.showToast(activity, msg)
                        }
                    }
                }
            }

            // Kind 10: the chart map and labels are rebuilt while holding the headers object as a
            // lock, so any code synchronizing on the same object sees the body before or after the
            // rebuild, never halfway; headers!! throws when headers is null.
            10 ->
            {
                val holder = owner as OnlineChartRequest
                val handler = payload as Handler
                val callback = extra as DelegatingCallback
                synchronized(holder.headers!!) {
                    holder.generateMap()

                    (holder.body as ArrayList<Any?>).clear()
                    (holder.body as ArrayList<Any?>).addAll(holder.generateLabels())
                }
                // Posting hands the follow-up to the handler's thread, and only after the lock is
                // released.
                handler.post(TaskRunnable(25, callback))
            }

            // Kind 11 repeats kind 10 with a vitals dataset CallbackHandler, and posts a
            // TaskRunnable with 24 instead of 25.
            11 ->
            {
                run {
                    val holder = owner as OnlineChartRequest
                    val handler = payload as Handler
                    val callback = extra as app.vitals.datasets.CallbackHandler
                    synchronized(holder.headers!!) {
                        holder.generateMap()

                        // As in kind 10, the body is cleared first, so it holds only the new
                        // labels.
                        (holder.body as ArrayList<Any?>).clear()
                        (holder.body as ArrayList<Any?>).addAll(holder.generateLabels())
                    }
                    handler.post(TaskRunnable(24, callback))
                }
            }
            // Kind 12: a new picture becomes an image PlaybackSession named by the file name, with
            // the file path as its label and the row item's id, or an empty string, as lastItemId.
            12 ->
            {
                val panelrow = owner as PanelRow
                val filePath = payload as String
                val fileName = extra as String

                Logger2.verbose("q", String.format("onNewPictureTaken::onSuccess: filePath: %s fileName: %s", filePath, fileName))

                val media = PlaybackSession()
                media.displayType = MediaType.IMAGE
                media.lastItemId = panelrow.item?.id ?: ""
                media.name = fileName
                media.label = filePath

                // item!! throws when the row has no item, before the media reaches the grid or the
                // upload; those two steps are each skipped when their target is null.
                panelrow.item!!.history.add(media)

                panelrow.mediaGridGroup?.addMedia(media)

                panelrow.builder?.fragment?.uploadMediaItem(media)
            }

            else ->
            {
                // Default branch: the uploaded DTO updates the attachment identified by the local
                // media's uuid; a null media or any update failure is only logged.
                val fragment = owner as DiaryNoteFragment2
                val media = payload as DiaryMedia?
                val mediaDto = extra as DiaryMediaDTO

                try
                {
                    fragment.attachmentContainer.updateAttachmentMedia(media!!.uuid, mediaDto)
                }
                catch (ex: Exception)
                {
                    Logger2.verbose(fragment.logTag, String.format("onUploadPatientNoteMedia: updateAttachmentMedia error: %s", ex.message))
                }
            }
        }
    }

    // Builds a kind 9 upload-response task; the second argument is not stored.
    constructor(view: MediaRowView, ignored: String?, mediaGUID: String, error: ErrorInfo?)
    {
        kind = 9
        owner = view
        payload = mediaGUID
        extra = error
    }
}
