/*
 * Shows a fragment's patient entries in a RecyclerView, with an empty-state view and a loader view
 * around it. onCreateView builds an ItemAdapter over filteredItems and fills the list at once only
 * when the module is present and the service is bound. Otherwise it waits for
 * onPatientViewRefresh, onDataRefresh or onComplete. Every fill goes through updatePatientsList,
 * which rebuilds items and filteredItems in place from the module's patient list. When the
 * my-patients option is active, it first regroups that list under heading rows. The adapter fields
 * are lateinit, so each override that touches them needs onCreateView to have run first.
 */
package app.online.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import adapter.ItemAdapter
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.access.PatientFilter
import app.archive.Logger2
import app.chart.DispatchListener
import app.collections.ViewUtils
import app.config.ResultHolder
import app.patients.PatientGroups
import com.dorsaza.app.digistatmobile.R
import com.dorsaza.app.digistatmobile.modules.online.OLActivity
import core.SimpleDomainItem
import java.util.Locale

class DomainItemsFragment : PatientDataFragment()
{
  private val tag = DomainItemsFragment::class.java.simpleName

  /**
   * Holds the last list that updatePatientsList built; filteredItems starts as a copy of it, and
   * the two are always cleared and refilled together.
   */
  private val items = ArrayList<ResultHolder>()
  /**
   * The adapter is constructed on this exact instance, so it must be refilled in place and never
   * reassigned, or the adapter would keep showing the old list.
   */
  val filteredItems = ArrayList<ResultHolder>()

  // splits the patient list into assigned, unassigned and disconnected groups
  private val patientGroups = PatientGroups( 1 )

  private lateinit var domainItemsAdapter: ItemAdapter

  private lateinit var viewEmptyState: View
  private lateinit var loaderView: View
  private lateinit var domainItemsView: RecyclerView
  private lateinit var layoutManager: LinearLayoutManager

  /**
   * update data view anonymized
   * @param flag
   */
  override fun setAnonymized( flag: Boolean )
  {
    // notifyDataSetChanged rebinds every row so the placeholder flag takes effect on rows already
    // on screen.
    domainItemsAdapter.isPlaceholder = flag
    domainItemsAdapter.notifyDataSetChanged()
  }

  /**
   * update data view binder
   */
  override fun onPatientFormatChange()
  {
    // The !! throws if the fragment has no activity at this point.
    domainItemsAdapter.binder = olActivity!!.patientFormat
    domainItemsAdapter.notifyDataSetChanged()
  }

  /**
   * Called once the service is bound
   */
  override fun onPatientViewRefresh()
  {
    var logTAG = tag

    Logger2.verbose( logTAG, "onServiceBound" )

    try
    {
      // A NullPointerException here is logged, and the current list and view visibility stay as
      // they were.
      updatePatientsList( olActivity?.olModule?.patients )
    }
    catch( ex: NullPointerException )
    {
      Logger2.error( logTAG, "Module is null" )
    }
  }


  override fun onDataRefresh()
  {
    var logTAG = tag

    Logger2.verbose( logTAG, "refreshDomainItemsList" )
    // The list stays invisible until updatePatientsList shows it again; if the patient list is
    // null, that method returns early and the list remains hidden.
    domainItemsView.visibility = View.INVISIBLE

    try
    {
      updatePatientsList( olActivity?.olModule?.patients )
    }
    catch( ex: NullPointerException )
    {
      Logger2.error( logTAG, "refreshDomainItemsList: module is not available" );
    }
  }


  /** redraw the list */
  override fun onError( value: String? )
  {
    domainItemsAdapter.notifyDataSetChanged()
  }


  /** populate items */
  private fun updatePatientsList(alist: ArrayList<ResultHolder>?)
  {
    var logTAG = tag

    // Returns before touching any view, so the loader and empty-state views keep their current
    // visibility.
    if( alist == null )
    {
      Logger2.warn( logTAG, "updatePatientsList: " + " WARN! patient list is null" );
      return;
    }

    var list = alist

    // When the option is active, the flat list is replaced by a sectioned one in which each
    // heading is a ResultHolder wrapping a SimpleDomainItem with a localized title, and the filter
    // calls append patients after it.
    if ((olActivity?.serviceHelper?.service?.getMyPatientOptionStatus()?.isActive()) as Boolean)
    {
      list = ArrayList()
      val selectedList = ArrayList<ResultHolder>()
      selectedList.clear()

      // The my-patients heading is added unconditionally, so with target ONLY_MY_PATIENTS and no
      // assigned patients the list holds just this one row.
      selectedList.add(ResultHolder(SimpleDomainItem(getString(R.string.my_patients))))

      //assigned to me
      if (patientGroups.hasAssignedToMe(alist))
        patientGroups.filterAssignedToMe(alist, selectedList)

      //group
      when (olActivity?.serviceHelper?.service?.getMyPatientsMode()?.target)
      {
        PatientFilter.ONLY_MY_PATIENTS -> {

        }
        // Unassigned patients come before disconnected ones in this mode.
        PatientFilter.ALL -> {
          if (patientGroups.hasUnassigned(alist))
          {
            selectedList.add(ResultHolder(SimpleDomainItem(getString(R.string.unassigned_patients))))
            patientGroups.filterUnassigned(alist, selectedList)
          }
          if (patientGroups.hasDisconnected(alist))
          {
            selectedList.add(ResultHolder(SimpleDomainItem(getString(R.string.disconnected_patients))))
          }
          patientGroups.filterDisconnected(alist, selectedList)
        }
        PatientFilter.UNASSIGNED -> {
          if (patientGroups.hasUnassigned(alist))
          {
            selectedList.add(ResultHolder(SimpleDomainItem(getString(R.string.unassigned_patients))))
            patientGroups.filterUnassigned(alist, selectedList)
          }
        }
        PatientFilter.DISCONNECTED -> {
          if (patientGroups.hasDisconnected(alist))
          {
            selectedList.add(ResultHolder(SimpleDomainItem(getString(R.string.disconnected_patients))))
          }
          patientGroups.filterDisconnected(alist, selectedList)
        }

        else -> {            // no group with all assigned to me

        }
      }

      list = selectedList
    }

    // Clearing and refilling keeps the same list instances the adapter holds.
    items.clear()
    filteredItems.clear()

    items.addAll(list)
    filteredItems.addAll(items)

    domainItemsAdapter.notifyDataSetChanged()

    // Heading rows count toward size, so a sectioned list is never shown as empty.
    viewEmptyState.visibility = if (items.size > 0) View.INVISIBLE else View.VISIBLE
    loaderView.visibility = View.GONE
    domainItemsView.visibility = View.VISIBLE

    val currentLocale = Locale.getDefault()

    // Logs whether the my-patients option is active, formatted with the default locale.
    androidx.savedstate.SavedStateHelpers.logInfoLocalized( arrayOf<Any?>( olActivity?.serviceHelper?.service?.getMyPatientOptionStatus()?.isActive() ), 1, currentLocale,
      "updatePatientsList: filter my patients: %s", logTAG )
  }


  override fun onComplete()
  {
    var logTAG = tag

    Logger2.verbose( logTAG, "onDomainRefresh" )

    try
    {
      updatePatientsList( olActivity?.olModule?.patients )
    }
    catch( e: Exception )
    {
      ViewUtils.logFatal( "onDomainRefresh: FATAL ERROR: %s", 1, logTAG, arrayOf<Any?>( e.message ))
    }

  }



    /**
   * CONSTRUCTION
   */
  override fun onCreateView( inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle? ): View?
  {
    val view     : View
    var logTAG = tag

    Logger2.debug( logTAG, "onCreateView" );

    view = inflater.inflate( R.layout.domain_items_layout, container, false )

    viewEmptyState       = view.findViewById( R.id.view_empty_state )
    loaderView           = view.findViewById( R.id.loader_view )
    domainItemsView      = view.findViewById( R.id.domainItems_view )

    // The adapter renders filteredItems, not items.
    domainItemsAdapter      = ItemAdapter( filteredItems )
    domainItemsAdapter.listener    = DispatchListener( 13, this )
    domainItemsAdapter.context     = olActivity!!
    // Both the context and the binder need an attached OLActivity; the !! throws otherwise.
    domainItemsAdapter.binder      = olActivity?.patientFormat!!

    layoutManager           = LinearLayoutManager( activity )
    layoutManager.orientation = LinearLayoutManager.VERTICAL
    layoutManager.isAutoMeasureEnabled = true

    domainItemsView.layoutManager = layoutManager
    ViewUtils.setupRecyclerView( domainItemsView )

    // The item count changes on every refresh, so the fixed-size optimisation is off.
    domainItemsView.setHasFixedSize( false )
    domainItemsView.adapter = domainItemsAdapter

    val oact: OLActivity? = olActivity

    // The initial fill happens only when the module is present and the service is bound; the !! on
    // serviceHelper throws if it is null.
    if( oact != null && oact.olModule != null && oact.serviceHelper!!.serviceBound  )
    {
      val flag = olActivity?.anonymized

      // The anonymized state is applied before the first fill so that the first bind already uses
      // it.
      if( flag != null )
        domainItemsAdapter.isPlaceholder = flag

      updatePatientsList( olActivity?.olModule?.patients )
    }

    return view
  }

}// END CLASS
