/*
 * Lists exam results in a vertical RecyclerView inside a title-less dialog with a transparent
 * background. In onCreate, the third element of olPatientMicroDetails is read as a
 * CallbackHandler, and its arg becomes the result list. That list is empty when the handler or arg
 * is null. The list goes, with the activity and olMicroSetting, to an OlEntryAdapter whose night
 * mode comes from QuareriaSettings. When the handler's target is an OnlineChartRequest, it
 * supplies the title. The three lateinit fields are first assigned in onCreate, so reading them
 * earlier throws.
 */
package app.online.dialog

import app.diary.model.ExamResult
import app.velrarel.OnlineChartRequest
import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.view.Window
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.savedstate.SavedStateHelpers
import adapter.OlEntryAdapter
import app.collections.ViewUtils
import app.common.CallbackHandler
import app.common.Bed as TaskHandler
import app.diary.model.RequestFilter
import app.ui.util2.DateUtils2
import com.dorsaza.app.digistatmobile.R
import com.dorsaza.app.digistatmobile.modules.online.OLActivity
import settings.QuareriaSettings

/**
 * Dialog listing the online micro details of a patient.
 */
class OlMicroDetailsDialog(val activity: OLActivity, val olPatientMicroDetails: TaskHandler, val olMicroSetting: RequestFilter) : Dialog(activity) {
    /**
     * Set only in onCreate; accessing before then throws UninitializedPropertyAccessException.
     */
    lateinit var recyclerView: RecyclerView
    lateinit var adapter: OlEntryAdapter
    lateinit var layoutManager: LinearLayoutManager

    init {
        SavedStateHelpers.logInfo("constructor: olPatientMicroDetails=%s", 1, OlMicroDetailsDialog::class.java.simpleName, arrayOf(olPatientMicroDetails))
        setCancelable(true)
        ownerActivity = activity

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_ol_micro_details)

        try {
            window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // act on returned data
        val handlerResponse = olPatientMicroDetails.third as CallbackHandler?
        val dbResultData = handlerResponse?.arg as ArrayList<*>?
        val olMicroList:List<*> = if( dbResultData != null ) dbResultData.toList() else emptyList<Any>()

        // The cast is unchecked, so the list is expected to hold only ExamResult items. toList
        // gives the adapter its own copy of the handler's list.
        adapter = OlEntryAdapter(olMicroList as List<ExamResult>, activity, olMicroSetting)
        val dSettings = QuareriaSettings.getInstance(activity.applicationContext)
        // The adapter's night mode follows the stored duhTheme setting.
        adapter.nightMode = dSettings.duhTheme

        recyclerView = findViewById(R.id.rv)
        layoutManager = LinearLayoutManager(activity)
        layoutManager.orientation = RecyclerView.VERTICAL

        // Auto-measure and a non-fixed size let the list's height follow its content as items
        // change.
        layoutManager.isAutoMeasureEnabled = true
        recyclerView.layoutManager = layoutManager
        ViewUtils.setupRecyclerView(recyclerView)
        recyclerView.setHasFixedSize(false)
        recyclerView.adapter = adapter

        findViewById<View>(R.id.action_close_details).setOnClickListener(ClickDispatcher(this,
                2))

        // Header text: waiting text unless the request's timestamp can be formatted.
        val onlineChartRequest = handlerResponse?.target as OnlineChartRequest?
        if (onlineChartRequest != null) {
            val apptContext = activity.applicationContext
            var timestampStr = apptContext.getString(R.string.msg_wait)
            // tags is expected to be an ISO date string. If the cast or the parse fails, the catch
            // keeps the wait message.
            val timestamp = onlineChartRequest.tags
            if (timestamp != null) {
                try {
                    // Parsed milliseconds are divided by 1000, so 1700000000000 becomes 1700000000
                    // seconds for formatLocalDateTime.
                    timestampStr = DateUtils2.formatLocalDateTime(apptContext, DateUtils2.parseIsoDate(timestamp as String).time / 1000)
                } catch (ignored: Exception) {
                    // maintain the original value
                }

            }
            val tv = findViewById<TextView>(R.id.dialog_title)
            tv?.let {
                // A missing headers or logTag prints as the text "null", e.g. "null - 10:00
                // (id:null)".
                val headers = onlineChartRequest.headers ?: "null"
                val resourceId = onlineChartRequest.logTag ?: "null"
                ViewUtils.setFormattedText(arrayOf(headers, timestampStr, resourceId), 3, "%s - %s (id:%s)", it)
            }
            // Returning here keeps the placeholder below from overwriting the title.
            return
        }
        val tv = findViewById<TextView>(R.id.dialog_title)
        // Used only when the handler, or its target, is absent.
        tv?.text = activity.getString(R.string.missing_values_placeholder)
    }

}
