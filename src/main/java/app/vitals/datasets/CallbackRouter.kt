/*
 * Routes callbacks from async loaders, dialogs, a pie chart, a date picker and click listeners to
 * one target object, with an integer kind fixed at construction choosing the branch. Every
 * callback casts target to the type that its branch expects, such as a MediaItemView, a
 * DeleteReasonDialog, a fragment, an activity, a PieChart or a DateRangeRow. A kind paired with
 * the wrong target therefore fails with ClassCastException only when the callback fires.
 * onSuccess, onConfirm, onError and onRetry switch on kind, while the other callbacks ignore it.
 * attachValidation uses the target as a Context to build the range and required validators for a
 * measurement field.
 */
package app.vitals.datasets

import android.content.Context
import android.graphics.Bitmap
import android.os.Build
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import app.archive.Logger2
import app.callbacks3.ClickAction2
import app.carousel.TaskRunnable
import app.dataset.details.MediaItemView
import app.ui.util2.DateUtils2
import app.dialog.ConfirmCallback
import app.dialog.ErrorCallback
import app.dialog.ResultCallback
import app.diary.dialogs.DeleteReasonDialog
import app.diary.ui.DiaryFilterFragment
import app.diary.ui.NoteHistoryFragment
import app.diary.ui.PatientNotesFragment
import app.diary.ui.TaskRunner
import app.events.DiaryEventListener
import app.highlights.HighlightListener
import app.model4.MeasurementItem
import app.model4.PlaybackSession
import app.form.ui.NoteExpandListener
import app.online.ui.MicrobiologyFragment
import app.online.ui.OnlineWidgetsFragment2
import E6.BitmapSaver
import app.text.DateText
import app.validation2.CompositeValidator
import app.validation2.formatNumber
import app.validation2.NumberRangeValidator
import app.validation2.RequiredValidator
import app.collections.ViewUtils
import app.vitals.row.DateRangeRow
import app.vitalsigns.dataset.VitalSignsBaseFragment
import com.github.mikephil.charting.charts.PieChart
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.PieDataSet
import com.github.mikephil.charting.highlight.Highlight
import com.github.mikephil.charting.highlight.IHighlighter
import com.dorsaza.app.digistatmobile.R
import com.dorsaza.app.digistatmobile.modules.bcma.BMActivity
import com.dorsaza.app.digistatmobile.modules.vitalsigns.VSActivity
import com.dorsaza.commonlib.IGenericClickListener
import com.dorsaza.commonlib.exception.UMSError
import java.text.NumberFormat
import java.util.ArrayList
import java.util.Calendar

/**
 * kind only picks the branch inside the callbacks that switch on it, and target supplies the
 * object that the branch acts on.
 */
class CallbackRouter(
    val kind : Int
) : DiaryEventListener, NoteExpandListener, HighlightListener, IHighlighter, ErrorCallback, ConfirmCallback, ResultCallback, IGenericClickListener {
  /**
   * Must hold the object that the chosen callback casts to before that callback runs, or the cast
   * throws.
   */
  var target: Any? = null

  constructor(kind:Int, target:Any?): this(kind) {
    this.target = target
  }
  companion object {
    const val DEFAULT_KIND = 0
  }
  private fun onLoadError(e: UMSError) { }
  private fun onSaveError(e: UMSError) { }
  private fun onDeleteError(e: UMSError) { }

  /**
   * Kind 10 reads value as a Bitmap for a MediaItemView, and every other kind reads value as a
   * list of delete-reason strings.
   */
  override fun onSuccess(value: Any?) {
    when (kind) {
      10 -> {
        val bitmap : Bitmap = value as Bitmap

        val itemView : MediaItemView = target as MediaItemView
        Logger2.verbose(
          itemView.logTag,
          "initView::createResizedBitmapAsync::onSuccess (${bitmap.width}x${bitmap.height})"
        )
        // Passes the bitmap to BitmapSaver.roundCorners together with a ClickAction2 of kind 14
        // built on the same item view.
        BitmapSaver.roundCorners(4, ClickAction2(14, itemView), bitmap)
      }
      else -> {
        val listReasons = value as ArrayList<String>

        val dlg : DeleteReasonDialog = target as DeleteReasonDialog
        Logger2.verbose(dlg.tag, "loadDeleteReasons::onSuccess: found ${listReasons.size} items: ${value}")

        // Posting to the main looper makes the dialog update run on the main thread, whatever
        // thread delivered the result.
        android.os.Handler(android.os.Looper.getMainLooper()).post(TaskRunner(3, listReasons, dlg))
      }
    }
  }
  /**
   * Kind 7 reloads the diary filters, and kind 9 triggers a back press through the fragment's
   * activity. The safe calls make kind 9 do nothing if that activity is null, and all other kinds
   * finish a BMActivity.
   */
  override fun onConfirm() {
    when (kind) {
      7 -> {
        val fragment = target as DiaryFilterFragment
        fragment.reloadFilters()
      }
      9 -> {
        val fragment = target as PatientNotesFragment
        fragment.diaryActivity?.onBackPressedDispatcher?.onBackPressed()
      }
      else -> {
        val activity = target as BMActivity
        activity.finish()
      }
    }
  }
  /**
   * Kind 11 logs the failure and posts TaskRunnable 29 to the main thread. Kinds 7, 9 and 10
   * ignore the error, and any other kind finishes a BMActivity.
   */
  override fun onError(e: UMSError) {
    when (kind) {
      11 -> {
        val dlg: DeleteReasonDialog = target as DeleteReasonDialog
        Logger2.warn(dlg.tag, "loadDeleteReasons::onFailure: ${e}")
            android.os.Handler(
          android.os.Looper.getMainLooper()
        ).post(TaskRunnable(29, dlg))
      }
      7,9,10 -> {
      }
      else -> {
        val activity = target as BMActivity
        activity.finish()
      }
    }
  }
  /**
   * Maps a touch point to a pie slice and returns null when the point lies outside the pie radius.
   */
  override fun getHighlight(x: Float, y: Float): Highlight? {
    val chart = target as PieChart
    if (chart.distanceToCenter(x, y) > chart.radius) {
      return null
    }
    var angle = chart.getAngleForPoint(x, y)

    // transform the angle into the correct degrees for our chart
    angle /= 1.0f
    // Removes the chart rotation so that the angle is measured from the first slice. For example,
    // a touch at 30 with rotation 270 gives -240, and the loop below turns that into 120.
    angle -= chart.rotationAngle

    // make sure the angle is always positive
    while (angle < 0) {
      angle += 360f
    }
    // The loop leaves the angle non-negative, and this step folds anything of 360 or more back
    // into the range 0 up to 360.
    angle %= 360f

    // find the index in the x-vals array
    var index = -1
    // Picks the first slice whose absolute angle exceeds the angle. If no slice does, the index
    // stays -1 and the result is null.
    for (i in chart.absoluteAngles.indices) {
      // absoluteAngles holds the cumulative end angle of each slice. With ends [90, 200, 360] and
      // an angle of 120, the first end above 120 is 200, so the index is 1.
      if (chart.absoluteAngles[i] > angle) {
        index = i
        break
      }
    }

    if (index >= 0) {

      // the data set with the most entries bounds the valid index range
      val dataSets = chart.data.dataSets
      val largestSet = if (dataSets == null || dataSets.isEmpty()) null else dataSets.maxByOrNull { it.entryCount }
      // An index at or past the entry count of the largest data set yields no highlight.
      if (index >= largestSet!!.entryCount) {
        return null
      }

      val dataSet: PieDataSet = chart.data.dataSet
      val entry: Entry = dataSet.getEntryForIndex(index)

      // The slice index becomes the highlight x and the entry value becomes y, and the data set
      // index is always 0.
      return Highlight(index.toFloat(), entry.y, x, y, 0, dataSet.axisDependency)
    }

    return null
  }

  /**
   * Adds an optional number-range validator and an optional required validator to a
   * CompositeValidator bound to the EditText. The range validator comes first, and target must be
   * a Context.
   */
  fun attachValidation(datasetItem: MeasurementItem, viewText: EditText): CompositeValidator {
    Logger2.verbose("p", "attachToTextView: item=$datasetItem")
    val compositeValidator = CompositeValidator(viewText)
    val validators = compositeValidator.validators

    val min: Double? = datasetItem.minValue
    val max: Double? = datasetItem.maxValue
    androidx.savedstate.SavedStateHelpers.logInfo("buildRangeValidator: min=%s, max=%s, viewText=%s", 3, "p", arrayOf<Any?>(min, max, viewText))
    val ctx = target as Context
    var range: NumberRangeValidator? = null
    // On API 24 and above the first configured locale is used, and older versions read the single
    // locale field.
    val locale =
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) ctx.resources.configuration.locales[0] else ctx.resources.configuration.locale
    val numberFormat = NumberFormat.getInstance(locale)
    // Both bounds give one message that names min and max. Only max uses value_upper_than, only
    // min uses value_lower_than, and with neither bound no range validator is added.
    if (max != null) {
      if (min != null) {
        val errMessage =
          String.format(
            ctx.getString(R.string.field_outside_level),
            formatNumber(min, locale),
            formatNumber(max, locale))
        range = NumberRangeValidator(viewText, errMessage)
        range.minimum = min
        range.maximum = max
        range.format = numberFormat
      } else {
        range = NumberRangeValidator(numberFormat)
        range.maximum = (max)
        range.attach(
          viewText,
          String.format(ctx.getString(R.string.value_upper_than), formatNumber(max, locale))
        )
      }
    } else if (min != null) {
      range = NumberRangeValidator(numberFormat)
      range.minimum = (min)
      range.attach(
        viewText,
        String.format(ctx.getString(R.string.value_lower_than), formatNumber(min, locale))
      )
    }

    if (range != null) {
      androidx.savedstate.SavedStateHelpers.logInfo(
        "attachToDeviceEvents: _root_ide_package_.com.ums.app.digistatmobile.modules.vitals.fragment.component.device.VTDeviceParam=%s",
        1, "p", arrayOf<Any?>(null))
      // Both validators added here start with validationSuppressed set to true.
      range.validationSuppressed = (true)
      validators.add(range)
    }

    // Only an explicit true hasThreshold makes the field required, so null and false add no
    // RequiredValidator.
    var isRequired: Boolean? = (datasetItem.hasThreshold == true)
    androidx.savedstate.SavedStateHelpers.logInfo("buildRequiredValidation: required=%s, viewText=%s", 2, "p", arrayOf<Any?>(isRequired, viewText))
    var validator : RequiredValidator? = null
    isRequired?.let { req ->
      if (req) {
        validator = RequiredValidator(
          viewText,
          ctx.getString(R.string.field_is_required)
        )
      }
    }
    validator?.let { v ->
      v.validationSuppressed = true
      validators.add(v)
    }
    return compositeValidator
  }

  override fun onItemToggled(
    position: Int,
    mediaItemLocal: PlaybackSession) {
    // Opens the media list of the fragment's dataset at the position of the toggled item, and does
    // nothing when vtActivity is null.
    val fragment = target as ActualDatasetBaseFragment
    val activity = fragment.vtActivity
    if (activity != null) {
      val mediaItems = fragment.actualDatasetItems
      // Null id, type and title values are passed as empty strings. indexOf returns -1 if the item
      // is not in the list.
      activity.showMediaList(fragment.currentPatient, fragment.actualDatasetId ?: "", fragment.dataSetType ?: "", fragment.datasetTitle ?: "", mediaItems, mediaItems.indexOf(mediaItemLocal))
    }
  }

  /**
   * Ignores data and calls onIdle on each VitalSignsBaseFragment held by the VSActivity.
   */
  override fun onClick(data: Any?) {
    val activity = target as VSActivity

    for (fragment in activity.getFragments2()) {
      if (fragment is VitalSignsBaseFragment) {
        fragment.onIdle()
      }
    }
  }

  override fun onError2(e: UMSError?) {
    val fragment : OnlineWidgetsFragment2 = target as OnlineWidgetsFragment2
    Logger2.verbose(fragment.logTag, "renderizeGrid::setPatientDataAsync::onCompleted")

    // Only grid data that is present and empty takes this branch. A null grid or null data goes to
    // the else branch and renders the grid.
    if (fragment.gridView?.gridData?.data?.isEmpty() == true) {
      Logger2.warn(
        fragment.logTag, "renderizeGrid::setPatientDataAsync::onCompleted #1 WARN: no data returned. searchKey.isEmpty=${fragment.filterState.isBlank}")
      fragment.hideLoader()
      fragment.viewGridContainer.visibility = View.GONE
      fragment.viewEmptyState.visibility = View.VISIBLE
      fragment.view!!.findViewById<View>(R.id.viewGridTitle).visibility = View.GONE
      fragment.emptyStateText.visibility = View.VISIBLE
      // A blank filter shows the no-data text, and a non-blank filter shows the not-found text.
      fragment.emptyStateText.text = fragment.getString(
        if (fragment.filterState.isBlank) R.string.no_data_displaying_widget else R.string.allergy__advice_not_found
      )
      // With a blank filter the filter action is hidden, because filtering cannot bring back any
      // rows.
      if (fragment.filterState.isBlank) {
        val menu = fragment.optionsMenu
        if (menu != null) {
          val item: MenuItem? = menu.findItem(R.id.action_filter)
          if (item != null) {
            item.isVisible = false
            return
          }
        }
      }
    } else {
      // A grid with data is drawn with the page's filter.
      fragment.gridView?.renderGrid(ErrorCallback { fragment.hideLoader() })
    }
  }

  override fun onDateSet(year: Int, month: Int, dayOfMonth: Int) {
    val row = target as DateRangeRow
    // keep the time of day while changing the date
    val hour = row.calendar[Calendar.HOUR_OF_DAY]
    val minute = row.calendar[Calendar.MINUTE]
    // month is zero-based here, following Calendar.
    row.calendar.set(year, month, dayOfMonth, hour, minute)
    val time = row.calendar.time
    row.setLastValue(DateText.format(time))
    val view = row.fromView
    if (view != null) {
      val builder = row.getBuilder()
      ViewUtils.setFormattedText(
        arrayOf<Any?>(DateUtils2.formatDate(builder?.getAppContext(), row.calendar.timeInMillis / 1000L)),
        1,
        "%s",
        view
      )
    }
    // The rows are redrawn only when the item is a primary one, whose value others depend on.
    if (row.item?.isPrimary == true) {
      row.builder?.refresh()
    }
  }

  /**
   * Kind 0 refreshes a table holder, and kind 5 reloads microbiology data only while the fragment
   * has its activity. Every other kind refetches the note history.
   */
  override fun onRetry() {
    when (kind) {
      0 -> {
        val holder = target as BaseTableHolder
        holder.refresh()
      }
      5 -> {
        val fragment = target as MicrobiologyFragment
        val activity = fragment.olActivity
        if (activity != null) {
          fragment.showLoader()
          fragment.fetchPatientData()
        }
      }
      else -> {
        val fragment = target as NoteHistoryFragment
        fragment.fetchHistory()
      }
    }
  }
}
