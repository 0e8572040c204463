/*
 * Handles a click on a grid cell or on a diary note's pin, choosing the branch by the mode fixed
 * at construction. Modes 0, 1 and 2 split the clicked TextView's tag into row and timestamp
 * indices, store them on the source adapter and pass the data point to that adapter's listener.
 * Every other mode, including the 3 set by the diary constructor, flips the note's relevant flag
 * and swaps its pin icon. It then sends the new flag to the server as an asynchronous PATCH,
 * reaching the HTTP client through the fragment, activity, module and API service in turn.
 */
package adapter

import android.view.View
import android.widget.TextView
import androidx.savedstate.SavedStateHelpers
import app.adapter.DiaryBaseViewHolder
import app.adapter.DiaryEntryAdapter
import app.adapter.DiaryEntryViewHolder
import app.archive.Logger2
import app.callbacks.ObjectCallback
import app.diary.NoteRequestCallback
import app.diary.model.TimedValue
import app.diary.model2.DiaryNote
import app.diary.ui.PatientNotesFragment
import com.dorsaza.app.digistatmobile.R
import com.dorsaza.app.digistatmobile.modules.diary.webservices.dto.DiaryNoteDTO
import com.dorsaza.app.digistatmobile.modules.diary.webservices.dto.DiaryNoteRelevantDTO
import com.dorsaza.commonlib.exception.CodedError
import com.dorsaza.commonlib.network.http.HttpClient
import com.dorsaza.commonlib.network.http.TaggedResponseCallback
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import kotlin.jvm.internal.Ref
import recycler.BaseRecyclerAdapter
import app.util.StringUtils
import app.util.ToastUtils

class ClickHandler: View.OnClickListener {
    /**
     * Picks the branch in onClick: 0, 1 and 2 are the grid cases, and any other value takes the
     * diary-note path.
     */
    val mode: Int
    /**
     * Adapter that onClick casts to the type its mode expects; a mismatched type throws
     * ClassCastException.
     */
    val source: BaseRecyclerAdapter?
    val target: Any?
    val item: Any?
    val verticalPosition: Int

    /**
     * Diary constructor: the mode is fixed at 3 so onClick toggles relevancy, the note becomes the
     * target and the row holder becomes the item.
     */
    constructor(source: DiaryEntryAdapter?, note: DiaryNote?, holder: DiaryBaseViewHolder?, verticalPosition: Int) {
        mode = 3
        this.source = source
        this.target = note
        this.item = holder
        this.verticalPosition = verticalPosition
    }

    override fun onClick(view: View?) {
        when (mode) {
            0 -> {
                // Mode 0 needs a PointGridAdapter source, a TextView target tagged as row_timestamp
                // and a TimedValue item; other types throw ClassCastException.
                val adapter = source as PointGridAdapter
                val tag = (target as TextView).tag as String
                // The tag is split at "_": the first piece is the row index and the second the
                // timestamp index, so "3_7" gives 3 and 7. A piece that is not a number throws
                // NumberFormatException.
                adapter.lastClickedRowIndex = StringUtils.split(tag, arrayOf("_"))[0].toInt()
                adapter.lastClickedTimestampIndex = StringUtils.split(tag, arrayOf("_"))[1].toInt()
                val dataPoint = item as TimedValue
                val message = String.format(
                    "onClick: position #%d, lastClickedRowIndex=%d, lastClickedTimestampIndex=%d, dataPoint=%s",
                    verticalPosition, adapter.lastClickedRowIndex, adapter.lastClickedTimestampIndex, dataPoint
                )
                Logger2.verbose(adapter.tag, message)
                // With no listener the indices stay stored on the adapter and nothing else
                // happens.
                adapter.listener?.onClick(dataPoint)
            }
            1 -> {
                // Mode 1 works like mode 0, except that the source is a TimestampGridAdapter and
                // the item is a Ref.ObjectRef.
                val adapter = source as TimestampGridAdapter
                val tag = (target as TextView).tag as String
                adapter.lastClickedRowIndex = StringUtils.split(tag, arrayOf("_"))[0].toInt()
                adapter.lastClickedTimestampIndex = StringUtils.split(tag, arrayOf("_"))[1].toInt()
                // The ref's element is read when the click happens, so the listener gets whatever
                // value the ref holds at that moment, not the one held when the handler was built.
                val dataPointRef = item as Ref.ObjectRef<TimedValue>
                val message = String.format(
                    "onClick: position #%d, lastClickedRowIndex=%d, lastClickedTimestampIndex=%d, dataPoint=%s",
                    verticalPosition, adapter.lastClickedRowIndex, adapter.lastClickedTimestampIndex, dataPointRef.element
                )
                Logger2.verbose(adapter.tag, message)
                adapter.listener?.onClick(dataPointRef.element)
            }
            2 -> {
                // Same handling as mode 0, for a GridAdapter source.
                val adapter = source as GridAdapter
                val tag = (target as TextView).tag as String
                adapter.lastClickedRowIndex = StringUtils.split(tag, arrayOf("_"))[0].toInt()
                adapter.lastClickedTimestampIndex = StringUtils.split(tag, arrayOf("_"))[1].toInt()
                val dataPoint = item as TimedValue
                val message = String.format(
                    "onClick: position #%d, lastClickedRowIndex=%d, lastClickedTimestampIndex=%d, dataPoint=%s",
                    verticalPosition, adapter.lastClickedRowIndex, adapter.lastClickedTimestampIndex, dataPoint
                )
                Logger2.verbose(adapter.tag, message)
                adapter.listener?.onClick(dataPoint)
            }
            else -> {
                // The source must be a DiaryEntryAdapter, the target a DiaryNote and the item a
                // DiaryEntryViewHolder, or the casts below throw.
                val adapter = source as DiaryEntryAdapter
                val activity = adapter.activity
                // When the adapter has no activity, the lock and permission checks are skipped and
                // the toggle goes ahead.
                if (activity != null) {
                    val context = activity.applicationContext
                    // A locked patient only gets a toast naming reduced data; the note and its
                    // icon stay as they are.
                    if (adapter.isPatientLocked) {
                        val message = context.getString(R.string.message_access_granted_from_linked_device_s)
                        val messageText = String.format(message, context.getString(R.string.data_reduced))
                        ToastUtils.showToast(activity, messageText)
                        return
                    }
                    // Without the RELEVANT_EDIT operation the click only shows a not-allowed
                    // toast.
                    if (!activity.isOperationAllowed("RELEVANT_EDIT")) {
                        ToastUtils.showToast(activity, activity.getString(R.string.message_gui_operation_not_allowed))
                        return
                    }
                }
                val note = target as DiaryNote
                val wasRelevant = note.relevant
                val holder = item as DiaryBaseViewHolder
                // The icon is chosen from the flag's old value before the flip, so a note that was
                // relevant now shows the not-relevant icon, and the reverse.
                if (wasRelevant) {
                    (holder as DiaryEntryViewHolder).pinIcon.setImageResource(R.drawable.ico_event_baseline_not_relevant)
                } else {
                    (holder as DiaryEntryViewHolder).pinIcon.setImageResource(R.drawable.ico_event_baseline_relevant)
                }
                // The flag changes in memory before, and apart from, the network request below.
                note.relevant = !note.relevant
                val listener = adapter.listener
                if (listener != null) {
                    val position = verticalPosition
                    // The listener's target must be a PatientNotesFragment. The DTO is built from
                    // fragment.rows at verticalPosition, so that list must line up with the
                    // adapter positions.
                    val fragment = listener.target as PatientNotesFragment
                    Logger2.verbose(fragment.logTag, "onRelevancyChanged")
                    val relevantNote = fragment.rows[position]
                    val dto = DiaryNoteRelevantDTO(relevantNote.id.toString(), relevantNote.relevant)
                    val diaryActivity = fragment.diaryActivity
                    if (diaryActivity != null) {
                        // patient!! throws if the fragment has no patient.
                        val patientId = SavedStateHelpers.requireNotNullExpression(fragment.patient!!.patientId, "getPatientID(...)")
                        val module = diaryActivity.drModule
                        if (module != null) {
                            val apiService = module.apiService
                            if (apiService != null) {
                                // With no API listener the request is never sent; only a log line
                                // is written.
                                if (apiService.apiListener == null) {
                                    Logger2.verbose(apiService.logTag, "setNoteRelevant: IDRApiListener is null")
                                } else {
                                    val httpClient = apiService.httpClient
                                    if (httpClient != null) {
                                        // For a patient id of "42" the path is
                                        // /api/diary/42/note/relevant, which is then appended to
                                        // the client's baseUrl.
                                        val url = String.format("/api/diary/%s/note/relevant", patientId)
                                        SavedStateHelpers.logInfo("setNoteRelevant: requesting url %s", 1, apiService.logTag, arrayOf<Any>(url))
                                        val headers = apiService.headers
                                        val requestCallback = NoteRequestCallback(apiService, patientId, 0)
                                        // The response callback is given DiaryNoteDTO as its
                                        // result type and the NoteRequestCallback as its handler.
                                        val responseCallback = ObjectCallback(DiaryNoteDTO::class.java, 0)
                                        responseCallback.handler = requestCallback
                                        try {
                                            val mediaType = HttpClient.JSON_MEDIA_TYPE
                                            // The empty body is created but not used
                                            "".toRequestBody(mediaType)
                                            // The client serializes the DTO, and the result
                                            // becomes the JSON body of the PATCH.
                                            val body = httpClient.serialize(dto).toRequestBody(mediaType)
                                            val builder = Request.Builder()
                                            builder.url(httpClient.baseUrl + url)
                                            builder.method("PATCH", body)
                                            // Every stored header is copied onto the request;
                                            // headers[name]!! needs the map to hold no null
                                            // values.
                                            if (!headers.isEmpty()) {
                                                for (name in headers.keys) {
                                                    builder.addHeader(name, headers[name]!!)
                                                }
                                            }
                                            val request = builder.build()
                                            val engine = HttpClient.httpClient
                                            val call = engine.newCall(request)
                                            // The call is added to pendingCalls under that list's
                                            // lock before it is enqueued, so it is already listed
                                            // when any response arrives.
                                            synchronized(httpClient.pendingCalls) {
                                                httpClient.pendingCalls.add(call)
                                            }
                                            // enqueue runs the request off the calling thread and
                                            // hands the outcome to a TaggedResponseCallback built
                                            // with the client and responseCallback.
                                            call.enqueue(TaggedResponseCallback(httpClient, responseCallback, 1))
                                        } catch (e: Throwable) {
                                            val message = e.message
                                            responseCallback.onResult(null, CodedError(message, -999, ""))
                                            Logger2.error("e", "HttpClient:: patch: " + e.message)
                                        }
                                    } else {
                                        // With no HTTP client, the API listener is told of the
                                        // failure with code 500 and no result.
                                        Logger2.verbose(apiService.logTag, "setNoteRelevant: httpClient is null")
                                        val apiListener = apiService.apiListener
                                        if (apiListener != null) {
                                            apiListener.onSetPatientNoteRelevant(patientId, null,
                                                CodedError("Http not configured", 500, null))
                                        }
                                    }
                                }
                            } else {
                                // A missing apiService, like a missing module below, drops the
                                // request with only a warning in the log.
                                Logger2.warn(module.TAG, "setPatientNoteRelevant:: WARN: apiService is null")
                            }
                        } else {
                            Logger2.warn(diaryActivity.logTag4, "setPatientNoteRelevant::WARN module is null")
                        }
                    }
                }
            }
        }
    }

    /**
     * Grid constructor: the clicked TextView is the target whose tag holds the indices, the item
     * is the data point or a ref to it, and the mode picks the branch.
     */
    constructor(source: BaseRecyclerAdapter?, view: TextView?, verticalPosition: Int, item: Any?, mode: Int) {
        this.mode = mode
        this.source = source
        target = view
        this.verticalPosition = verticalPosition
        this.item = item
    }
}
