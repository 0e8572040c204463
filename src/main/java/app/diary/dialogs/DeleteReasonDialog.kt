/*
 * Shows a dialog where the user gives a reason for a deletion, either by picking from a loaded
 * list or by typing a new one. onCreate inflates the layout and binds each view into an internal
 * field. DeleteReasonClickListener later toggles those fields, and each button gets that listener
 * with its own type code. After that, onCreate starts loadDeleteReasons. That method shows the
 * loader, stores a CallbackRouter on the activity as deleteReasonsListener, and sends a GET
 * through the activity's drModule API service, whose response goes through an ObjectCallback for
 * DiaryDeleteReasonDTO to a DiaryDispatcher. The confirmed text is delivered through
 * deleteListener, and reasonRequired decides whether an empty reason is refused.
 */
package app.diary.dialogs

import com.dorsaza.app.digistatmobile.R
import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.view.Window
import android.widget.EditText
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.adapter.TextAdapter
import app.callbacks.ObjectCallback
import app.chart.DispatchListener
import app.archive.Logger2
import app.collections.ViewUtils
import app.diary.DiaryDispatcher
import app.diary.generated.VariantHolder
import app.recording.TextChangeListener
import app.vitals.datasets.CallbackRouter
import com.dorsaza.app.digistatmobile.modules.diary.DRActivity
import com.dorsaza.app.digistatmobile.modules.diary.webservices.dto.DiaryDeleteReasonDTO
import com.dorsaza.commonlib.exception.CodedError

class DeleteReasonDialog(
    private val activity: DRActivity,
    internal val reasonRequired: Boolean
) : Dialog(activity) {

    /**
     * Both this dialog and its click listeners log under this tag.
     */
    internal val tag: String = this.javaClass.simpleName
    lateinit var recyclerAdapter: TextAdapter
    /**
     * This is nullable, and when it is null, confirming closes the dialog without reporting a
     * reason.
     */
    var deleteListener: VariantHolder? = null
    internal lateinit var layoutManager: LinearLayoutManager
    // Views
    internal lateinit var contentContainer: View
    internal lateinit var loaderView: View
    internal lateinit var viewEmptyState: View
    internal lateinit var recyclerView: RecyclerView
    internal lateinit var confirmButton: AppCompatImageView
    internal lateinit var confirmButtonContainer: View
    internal lateinit var addNewButton: View
    internal lateinit var newDeleteReasonEditText: EditText
    internal lateinit var errorEmptyReason: AppCompatTextView
    internal lateinit var backButton: AppCompatImageView
    internal lateinit var backButtonContainer: View
    internal lateinit var addNewContainer: View
    internal lateinit var addNewButtonContainer: View

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_delete_reason)
        Logger2.debug(tag, "onCreate")

        // A failure to set the transparent background is only printed, so the dialog is still
        // built.
        try {
            window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        } catch (e: Exception) {
            e.printStackTrace()
        }

        contentContainer = findViewById(R.id.content_container2)
        loaderView = findViewById(R.id.loader_view2)
        viewEmptyState = findViewById(R.id.vEmptyStateContainer)
        recyclerView = findViewById(R.id.delete_reason_recycler_view)
        // The adapter starts with an empty list, and reasons are filled in only after the request
        // returns.
        recyclerAdapter = TextAdapter(ArrayList<String>())
        recyclerAdapter.callback = DispatchListener(23, this)
        layoutManager = LinearLayoutManager(activity)
        layoutManager.orientation = RecyclerView.VERTICAL
        recyclerView.layoutManager = layoutManager
        ViewUtils.setupRecyclerView(recyclerView)
        recyclerView.setHasFixedSize(false)
        recyclerView.adapter = recyclerAdapter
        errorEmptyReason = findViewById(R.id.error_empty_reason)
        errorEmptyReason.visibility = (View.GONE)
        // Divider
        val dividerItemDecoration = DividerItemDecoration(
            recyclerView.context,
            layoutManager.orientation
        )
        // The !! throws if the divider drawable cannot be resolved, which stops onCreate.
        val divider =
            ResourcesCompat.getDrawable(context.resources, R.drawable.simple_divider, null)!!
        dividerItemDecoration.setDrawable(divider)
        recyclerView.addItemDecoration(dividerItemDecoration)
        // X - close
        findViewById<AppCompatImageView>(R.id.button_close_picker).setOnClickListener(
            DeleteReasonClickListener(this, DeleteReasonClickListener.DismissDialog)
        )
        // Confirm
        confirmButton = findViewById(R.id.confirm_btn_selection_picker2)
        confirmButton.setOnClickListener(
            DeleteReasonClickListener(this, DeleteReasonClickListener.ConfirmButton)
        )
        // Input new reason
        addNewContainer = findViewById(R.id.newItemContainerDeleteReason)
        // The confirm, back and add-new views bound here must be set before the listeners use
        // them, because every branch of DeleteReasonClickListener touches them.
        newDeleteReasonEditText = findViewById(R.id.newDeleteReasonEditText)
        addNewButtonContainer = findViewById(R.id.addNewButtonContainer)
        addNewButton = findViewById(R.id.addNewButton)
        confirmButtonContainer = findViewById(R.id.confirm_btn_selection_picker_container)
        backButtonContainer = findViewById(R.id.back_btn_selection_picker_container)
        backButton = findViewById(R.id.back_btn_selection_picker)

        addNewButton.setOnClickListener(
            DeleteReasonClickListener(this, DeleteReasonClickListener.AddNewButton)
        )
        backButton.setOnClickListener(
            DeleteReasonClickListener(this, DeleteReasonClickListener.BackButton)
        )
        // Text changes in the free-text field are forwarded to this dialog through
        // TextChangeListener.
        newDeleteReasonEditText.addTextChangedListener(TextChangeListener(13, this))

        // Loading runs last because it changes loaderView, recyclerView and viewEmptyState, which
        // must already be bound.
        loadDeleteReasons()
    }

    private fun loadDeleteReasons() {

        // The loader stays visible and the list stays hidden until something else changes them,
        // and nothing in this method does.
        loaderView.visibility = (View.VISIBLE)
        recyclerView.visibility = (View.GONE)
        viewEmptyState.visibility = (View.GONE)

        Logger2.verbose(tag, "loadDeleteReasons")

        // The router is stored on the activity before any request is sent.
        val li = CallbackRouter(11, this)
        activity.deleteReasonsListener = li
        val drModule = activity.drModule
        // If drModule is null, no request is made and no error is reported, so the dialog keeps
        // showing the loader.
        if (drModule != null) {
            val apiService = drModule.apiService
            if (apiService != null) {
                // A missing apiListener only logs a message, and again no request is sent.
                if (apiService.apiListener == null) {
                    Logger2.verbose(apiService.tag, "getDeleteReasons: IDRApiListener is null")
                } else {
                    val httpClient = apiService.httpClient
                    if (httpClient != null) {
                        // Send request
                        val url = String.format("/api/diary/note/delete/reasons")
                        androidx.savedstate.SavedStateHelpers.logInfo("getDeleteReasons: requesting url %s", 1, apiService.tag, arrayOf<Any>(url))
                        val headers = apiService.headers
                        // DiaryDispatcher handles the parsed DiaryDeleteReasonDTO response, once
                        // ObjectCallback has turned the body into that type.
                        val dispatcher = DiaryDispatcher(0, apiService)
                        val responseHandler = ObjectCallback(DiaryDeleteReasonDTO::class.java, 0)
                        responseHandler.handler = dispatcher
                        httpClient.getWithParams(url, headers, responseHandler)
                    } else {
                        Logger2.verbose(apiService.tag, "getDeleteReasons: httpClient is null")
                        // Without an HTTP client, the apiListener is called with a null result and
                        // a CodedError with code 500 instead of a response.
                        apiService.apiListener?.onGetDeleteReasons(null, CodedError("Http not configured", 500, null))
                    }
                }
            } else {
                // A null apiService only logs a warning, so nothing reaches any listener.
                Logger2.warn(drModule.TAG, "getDeleteReasons:: WARN: apiService is null")
            }
        }
    }

}
