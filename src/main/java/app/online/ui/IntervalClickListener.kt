package app.online.ui

import android.view.View
import app.archive.Logger2
import app.coroutine.ShareHelper
import app.share.ShareDialog
import app.util.ToastUtils
import app.vitals.datasets.CallbackHandler
import com.dorsaza.app.digistatmobile.R
import java.util.Calendar
import java.util.Date

/**
   * Click listener for the next, previous and refresh interval buttons, the
   * hide-empty-rows switch and the share button of {@link OnlineWidgetsFragment2};
   * the mode selects which action is performed
   */
  class IntervalClickListener( owner: OnlineWidgetsFragment2, mode: Int ) : View.OnClickListener
  {
    private var owner : OnlineWidgetsFragment2 = owner
    private var mode  : Int = 0

    // Mode 0 is next interval, 1 is previous, 2 is refresh, 3 is the hide-empty-rows switch, and
    // any other value is share.
    init
    {
      this.owner = owner
      this.mode  = mode
    }


    // *** MAIN METHOD *** //

    /**
     * Called when button is clicked
     */
    override fun onClick( v: View )
    {
      val typedString: String

      when( mode )
      {
        0 ->   // Move to next time interval for last available data (live, gets refreshed, on screen)
        {
          val timeDiff = Date()
          // There is a two-minute margin: a calendar time later than two minutes before now counts
          // as already at the latest data.
          timeDiff.time = System.currentTimeMillis() - 120000 // 60s * 2
          val isOverInterval = owner.calendar.time.compareTo( timeDiff ) >= 0

          // indexPage 0 is the live page, and negative values are older pages. Moving forward from
          // page 0 or later is blocked while the calendar is within that margin.
          if( owner.indexPage >= 0 && isOverInterval )
          {
            androidx.savedstate.SavedStateHelpers.logDebug( "onCreateView::buttonNext::onClick: MAX REACHED! currentIntervalPage=%d", 1,
              owner.logTag, arrayOf<Any?>( owner.indexPage ))
            return
          }
          owner.indexPage++
          androidx.savedstate.SavedStateHelpers.logInfo( "onCreateView::buttonNext::onClick: currentIntervalPage=%d", 1,
            owner.logTag, arrayOf<Any?>( owner.indexPage ))

          // Move the dates forward to pick up new values
          val calendar: Calendar = owner.calendar
          // The window slides forward by timeInterval hours, and the old end becomes the new
          // start. For example, 08:00–10:00 with interval 2 becomes 10:00–12:00.
          calendar.time = owner.endDate
          owner.startDate = owner.endDate
          calendar.add( Calendar.HOUR_OF_DAY, owner.timeInterval )
          owner.endDate = calendar.time

          // Check calculated interval is beyond current time
          val currentENDate: Date = Date()
          currentENDate.time = System.currentTimeMillis()

          // Check for values outside th current time
          if( calendar.time.compareTo( currentENDate ) > 0 )
          {
            // A window ending in the future is snapped to end now and reset to page 0. For
            // example, at 11:00 with interval 2 it becomes 09:00–11:00.
            val currentDTDate: Date = Date()
            currentDTDate.time = System.currentTimeMillis()      // now
            calendar.time = currentDTDate
            calendar.add( Calendar.HOUR_OF_DAY, owner.timeInterval * -1 )
            owner.startDate = calendar.time
            calendar.add( Calendar.HOUR_OF_DAY, owner.timeInterval )
            owner.endDate = calendar.time
            owner.indexPage = 0
          }

          owner.updateTimeRangeInfo()
          owner.fetchPatientData()
        }

        1 ->   // Move to previous time interval
        {
          // No lower bound applies, so each click goes one page further into the past.
          owner.indexPage--
          Logger2.verbose(owner.logTag, String.format( "onCreateView::buttonPrev::onClick: currentIntervalPage=%d", owner.indexPage ))

          // Move the dates back to pick up older values
          val calendar: Calendar = owner.calendar
          // The old start becomes the new end. For example, 10:00–12:00 with interval 2 becomes
          // 08:00–10:00.
          calendar.time = owner.startDate
          owner.endDate = owner.startDate
          calendar.add( Calendar.HOUR_OF_DAY, owner.timeInterval * -1 )
          owner.startDate = calendar.time
          owner.updateTimeRangeInfo()
          owner.fetchPatientData()
        }

        2 ->     // Refresh button clicked by user
        {
          Logger2.verbose(owner.logTag, String.format( "onCreateView::buttonRefresh::onClick: currentIntervalPage=%d", owner.indexPage ))

          // Only the live page is re-anchored to now; on older pages the same range is fetched
          // again.
          if( owner.indexPage == 0 )
          {
            val currentDTDate: Date = Date();
            currentDTDate.setTime(System.currentTimeMillis());      // now
            owner.endDate = currentDTDate
            val calendar: Calendar = owner.calendar
            calendar.time = owner.endDate
            calendar.add( Calendar.HOUR_OF_DAY, owner.timeInterval * -1 )
            owner.startDate = calendar.time
            owner.updateTimeRangeInfo()
          }

          owner.fetchPatientData()
        }

        3      -> {
          // This only updates the filter state; no data is fetched here.
          owner.filterState.hideEmptyRows = owner.hideEmptyRowsSwitch.isChecked
          Logger2.verbose( owner.logTag, String.format( "hideEmptyRows_switch: %s, searchKey: %s, searchKey isEmpty: %s",
            owner.hideEmptyRowsSwitch.isChecked, owner.filterState, owner.filterState.isBlank ))
        }

        else ->
        {
          val module = owner.olActivity!!.olModule!!
          val shareMode = module.shareMode
          Logger2.verbose( owner.logTag, String.format( "onCreateView::buttonShare::onClick: shareMode=%d", shareMode ))

          // SHARE MODE
          if( shareMode == 2 )
          {
            if( !ShareHelper.isCollaborationChatInstalled( owner.olActivity!! ))
            {
              typedString = owner.getString( R.string.cannot_find_app )
              ToastUtils.showToast( owner.olActivity!!, String.format( typedString, owner.getString( R.string.app_name_collab )))
              return
            }
            // Check token exists for user, if not inform the user
            else if( !owner.olActivity!!.serviceHelper.hasUserToken())
            {
              ToastUtils.showToast( owner.olActivity!!, owner.getString( R.string.msg_sync_invalid_token ))
              return
            }
          }

          // START SHARE
          val tag = owner.logTag
          Logger2.verbose( tag, "startShare" )

          owner.chartHolder = ShareDialog( owner.activity!!, false )
          val chartView = owner.chartHolder

          chartView!!.callback = CallbackHandler( 6, owner )
          // Dismissing the dialog drops the captured bitmap reference.
          chartView.setOnDismissListener { owner.chartBitmap = null }
          chartView.show();
        }
      }
    }
  }
