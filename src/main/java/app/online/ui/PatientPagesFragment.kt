/*
 * A fragment that shows the current patient's pages in a vertical RecyclerView, fetches them over
 * HTTP and reacts to the host's list, widget-data, domain-refresh and service events. onCreateView
 * binds the views, builds the adapter over the shared pages list and starts loadPatientPages,
 * which shows the loader and sends a GET whose reply is handled by PageResponseHandler. Results
 * arrive in onPatientListUpdated, which rewrites the shared list in place so the adapter sees the
 * change. onPatientDataLoaded sets the laboratory, microbiology and grid flags from widget data.
 * The views are lateinit, so loading and the callbacks depend on onCreateView having run first.
 */
package app.online.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.archive.Logger2
import app.collections.ViewUtils
import app.chart.DispatchListener
import app.diary.model.DomainItem
import app.diary.model.WidgetPatientData
import app.diary.model.WidgetType
import app.diary.listener.DiaryEventListener
import core.DomainItemContainer
import app.error.ErrorInfo
import app.list.DiaryClickHandler
import app.callbacks.ObjectCallback
import app.online.pages.PageResponseHandler
import app.util3.AppUtils
import app.vitals.datasets.CallbackHandler
import app.vitals.datasets.DelegatingCallback
import adapter.IconListAdapter
import com.google.android.material.datepicker.PatientHeader
import com.dorsaza.app.digistatmobile.R
import com.dorsaza.app.digistatmobile.clinicallog.DGMClinicalLogHelper
import com.dorsaza.app.digistatmobile.modules.domain.DomainModule
import com.dorsaza.app.digistatmobile.modules.online.webservices.dto.PageDTO
import com.dorsaza.app.digistatmobile.ui.DGMRetryButtonLayout
import com.dorsaza.commonlib.exception.CodedError
import java.util.Locale

class PatientPagesFragment : IndicationsFragment(), DiaryEventListener {

    // region Fields

    private lateinit var layoutManager: LinearLayoutManager
    private lateinit var pagesRecyclerView: RecyclerView
    private lateinit var pagesAdapter: IconListAdapter
    private lateinit var viewEmptyState: View
    private lateinit var loaderView: View
    private lateinit var viewRetryButton: DGMRetryButtonLayout
    /**
     * After widget data loads without error, this receives onError2(null); when it is null nothing
     * is notified.
     */
    var pagesCallback: DiaryClickHandler? = null
    /**
     * These three flags are set in priority order by onPatientDataLoaded, and a lower flag is
     * recomputed only while every higher flag is false.
     */
    var hasLaboratory = false
    var hasMicrobiology = false
    var hasGrid = false

    // endregion

    private val tag: String = PatientPagesFragment::class.java.simpleName

    /**
     * The adapter is built on this same instance, so it is only cleared and refilled, never
     * replaced, and notifyDataSetChanged then shows its contents.
     */
    private val pages = ArrayList<DomainItem>()

    // region Functions

    private fun showPagesView() {
        // The empty-state view is left as it is here; callers set it themselves.
        loaderView.visibility = View.GONE
        pagesRecyclerView.visibility = View.VISIBLE
    }

    /**
     * Hides both the list and the empty state, so only the progress view shows while a request is
     * running.
     */
    fun showLoader() {
        loaderView.visibility = View.VISIBLE
        pagesRecyclerView.visibility = View.GONE
        viewEmptyState.visibility = View.GONE
    }

    // endregion

    // region DomainListener

    override fun onDomainRefresh() {
        Logger2.verbose(tag, "onDomainRefresh")
        val currentActivity = olActivity
        if (currentActivity != null && olItem != null) {
            val module = currentActivity.olModule!!.serviceHolder!!.getModule("Domain") as DomainModule
            val isInvalidated = module.isDomainItemInvalidated(olItem!!.item)
            Logger2.verbose(tag, String.format("onDomainRefresh: isDomainItemInvalidated=%s", isInvalidated))
            // Only an invalidated item leads to the confirm dialog, whose result goes to
            // DelegatingCallback with this fragment.
            if (isInvalidated) {
                olActivity!!.connectionHelper.showConfirmDialog(
                        getString(R.string.domain_item_invalidated),
                        DelegatingCallback(5, this))
            }
        }
    }

    // endregion

    // region OnlineEventListener

    override fun onServiceBound() {
        Logger2.verbose(tag, "onServiceBound")
        // The !! chains in loadPatientPages can throw here when the activity's item is not set;
        // that case is logged rather than rethrown.
        try {
            loadPatientPages()
        } catch (e: NullPointerException) {
            Logger2.error(tag, "Module is null")
        }
    }

    override fun onUnbind() {
    }

    override fun onPatientDataLoaded(error: ErrorInfo?, widgetsDataArg: ArrayList<*>?) {
        @Suppress("UNCHECKED_CAST")
        val widgetsData = (widgetsDataArg ?: ArrayList<WidgetPatientData>()) as ArrayList<WidgetPatientData>
        Logger2.verbose(tag, String.format(
                "onGetPageWidgets: error=%s, widgets=%d", error, widgetsData.size))
        if (error != null) {
            showPagesView()

            // 401 and 403 show an alert and leave the empty state unchanged; every other code puts
            // its message on the retry view and shows the empty state in place of the list.
            when (error.code) {
                401, 403 -> olActivity?.showAlert(error.formatMessage())
                else -> {
                    viewRetryButton.setErrorMsg(error.formatMessage())
                    pagesRecyclerView.visibility = View.GONE
                    viewEmptyState.visibility = View.VISIBLE
                }
            }
        } else {
            // The loader is swapped for the list only when no widgets came back; otherwise the
            // visibility is left to the page list update.
            if (widgetsData.size == 0) {
                showPagesView()
            }
            val filtered = widgetsData.filterNot(AppUtils::isWidgetExcluded)

            // Example: excluded widgets are dropped first; if MICROBIOLOGY and GRID remain,
            // hasLaboratory is false, hasMicrobiology becomes true, and the grid check is skipped.
            hasLaboratory = filtered.filter { item ->
                item.widgetType == WidgetType.LABORATORY
            }.isNotEmpty()
            if (!hasLaboratory) {
                hasMicrobiology = filtered.filter { item ->
                    item.widgetType === WidgetType.MICROBIOLOGY
                }.isNotEmpty()
            }
            if (!hasLaboratory && !hasMicrobiology) {
                hasGrid = filtered.filter { item ->
                    (item.widgetType == WidgetType.GRID
                            || item.widgetType == WidgetType.GRID_CUSTOM_QUERY)
                }.isNotEmpty()
            }
            pagesCallback?.onError2(null)
        }
    }

    override fun onPatientListUpdated(error: ErrorInfo?, resultsArg: ArrayList<*>?) {
        if (error != null) {
            // On error an empty list is passed on, so the result argument is not cast.
            updatePagesList(error, ArrayList())
        } else {
            @Suppress("UNCHECKED_CAST")
            updatePagesList(null, resultsArg as ArrayList<DomainItem>)
        }
    }

    /**
     * The parameter shadows the field: inside the let block, list is the field and pages is the
     * incoming data.
     */
    private fun updatePagesList(error: ErrorInfo?, pages: ArrayList<DomainItem>) {
        Logger2.verbose(tag, String.format("updatePagesList: %s error: %s", pages, error))

        this.pages.let { list ->
            error?.let {
                when (it.code) {
                    401, 403 -> {
                        olActivity?.showAlert(it.formatMessage())
                        // Returning here leaves the list, the empty state and the loader
                        // unchanged.
                        return
                    }
                    else -> {
                        viewRetryButton.setErrorMsg(it.formatMessage())
                        list.clear()
                        pagesAdapter.notifyDataSetChanged()
                    }
                }
            } ?: run {
                list.clear()
                // Example: incoming [B pos 2 visible, A pos 1 visible, C pos 0 hidden] gives [A,
                // B]; C is dropped because it is not visible.
                pages.filter { it.visible }.forEach { list.add(it) }
                // Sorting goes through a copy and is written back, so the adapter keeps the same
                // list instance; sortWith is stable, so equal positions keep their incoming order.
                val sorted = ArrayList<DomainItem>()
                sorted.addAll(list)
                sorted.sortWith(compareBy<DomainItem> { it.position })
                list.clear()
                list.addAll(sorted)
                // Setting the generic no-items text replaces any earlier error message shown in
                // the empty state.
                viewRetryButton.setErrorMsg(getString(R.string.generic_no_items))
                pagesAdapter.notifyDataSetChanged()
            }
            // The empty state is made INVISIBLE, not GONE, when there are items, so it still takes
            // its space in the layout.
            viewEmptyState.visibility = if (list.size > 0) View.INVISIBLE else View.VISIBLE
            showPagesView()
            Logger2.verbose(tag, String.format(Locale.getDefault(), "updatePagesList: pages=%d, %s",
                    list.size, list))
        }
    }

    // endregion

    // region onCreateView

    override fun onCreateView(inflater: LayoutInflater, parent: ViewGroup?, savedInstanceState: Bundle?): View? {
        Logger2.debug(tag, "onCreateView")
        val v = inflater.inflate(R.layout.fragment_online_page_list, parent, false)

        viewEmptyState = v.findViewById(R.id.relEmptyState)
        loaderView = v.findViewById(R.id.realLoaderPatientPages)

        pagesRecyclerView = v.findViewById(R.id.lst_pages)
        viewRetryButton = viewEmptyState.findViewById(R.id.onlineRetryButton)

        // The header and the clinical event are set up only when an item is present; anonymized
        // sessions show the item without the patient format.
        if (olItem != null) {
            patientView = PatientHeader(v)

            if (olActivity?.serviceHelper?.service!!.isAnonymized()) {
                patientView?.showItem(olItem?.item, olActivity?.serviceHelper?.service!!.isAnonymized())
            } else {
                patientView?.showPatient(context, olActivity?.patientFormat, DomainItemContainer(olItem?.item))
            }

            DGMClinicalLogHelper.sendClinicalEvent(
                    olActivity?.olModule,
                    DGMClinicalLogHelper.ClinicalEventType.NOTIFICATION_VIEWING_ONLINE_PAGE,
                    String.format("patient code: %s", olItem?.item?.patient!!.codeText))
        }

        // The retry button is wired to CallbackHandler with this fragment.
        viewRetryButton.setOnClickListener(CallbackHandler(5, this))

        // The adapter shares the pages field, and list clicks go to DispatchListener with this
        // fragment.
        pagesAdapter = IconListAdapter(pages)
        pagesAdapter.listener = DispatchListener(12, this)
        layoutManager = LinearLayoutManager(activity)
        layoutManager.orientation = LinearLayoutManager.VERTICAL
        layoutManager.isAutoMeasureEnabled = true

        pagesRecyclerView.layoutManager = layoutManager
        ViewUtils.setupRecyclerView(pagesRecyclerView)
        pagesRecyclerView.setHasFixedSize(false)
        pagesRecyclerView.adapter = pagesAdapter

        // The first load starts as soon as the views exist; onServiceBound can start it again
        // later.
        loadPatientPages()

        return v
    }

    // endregion

    // region Patient pages

    fun loadPatientPages() {
        if (olActivity == null) {
            return
        }

        showLoader()

        val currentActivity = olActivity ?: return
        // olItem is required past this point, and a null value throws out to the caller.
        val item = olItem!!
        val module = currentActivity.olModule ?: return
        val service = module.apiService ?: return

        val patientId: String = item.getPatientId()
        val userId = module.userId
        val language = module.getQuareriaLanguage()
        // Without a listener on the service, no request is sent and the loader stays visible.
        if (service.olModule == null) {
            Logger2.verbose(service.logTag, "getPatientPages: IOLApiListener is null")
            return
        }
        val httpClient = service.httpClient
        if (httpClient != null) {
            // Example: apiVersion v1, patientId P7, language it and user u1 give
            // /api/v1/online/patientPages/P7?Language=it&UserID=u1.
            var url = String.format("/api/%s/online/patientPages/%s", service.apiVersion, patientId)
            // Language and user are appended only when present
            if (!userId.isNullOrEmpty() && language.isNotEmpty()) {
                url = String.format("%s?Language=%s&UserID=%s", url, language, userId)
            } else if (!userId.isNullOrEmpty()) {
                url = String.format("%s?UserID=%s", url, userId)
            } else if (language.isNotEmpty()) {
                url = String.format("%s?Language=%s", url, language)
            }
            Logger2.debug(service.logTag, String.format("getPatientPages: requesting url %s", url))
            // The reply is read as an array of PageDTO by ObjectCallback and passed to
            // PageResponseHandler for this patient.
            val callback = PageResponseHandler(service, patientId, 0)
            val handler = ObjectCallback(Array<PageDTO>::class.java, 2)
            handler.handler = callback
            httpClient.get(url, handler)
            return
        }
        Logger2.warn(service.logTag, "getPatientPages: _httpClient is null")
        // With no HTTP client, the module is sent null pages and a coded 500 error so that its
        // response path still runs.
        service.olModule?.onPagesResponse(patientId, null, CodedError("Http not configured", 500, null))
    }

    // endregion
}
