/*
 * Binds a list of ExamResult entries as cards that show exam id, note and observation date. Each
 * card also gets nested detail rows, one per lab result, built by OlEntryDetailHolder. Every
 * position uses the same view type and an OlEntryViewHolder. Binding runs in two guarded stages:
 * first the header texts, then the background color and detail rows. A failure in the first stage
 * is logged and ends the bind, while a failure in the second is logged and leaves the rows added
 * so far. The RequestFilter given at construction is handed to every detail holder.
 */
package adapter

import android.content.Context
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import app.archive.Logger2
import app.diary.model.ExamResult
import app.diary.model.LabResult
import app.diary.model.RequestFilter
import app.online.dialog.OlEntryDetailHolder
import app.ui.util2.DateUtils2
import com.dorsaza.app.digistatmobile.R
import com.dorsaza.app.digistatmobile.modules.online.OLActivity
import recycler.BaseRecyclerAdapter
import java.util.Locale

class OlEntryAdapter(
    val entries: List<ExamResult>,
    val olActivity: OLActivity,
    val olMicroSetting: RequestFilter
) : BaseRecyclerAdapter() {

  /**
   * Chooses the night colors over the default ones when backgrounds are set during binding; only
   * rows bound after a change pick up the new value.
   */
  var nightMode = false

  init {
    Locale.getDefault()
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      olActivity.applicationContext.getResources().getConfiguration().locales.get(0)
    } else {
      olActivity.applicationContext.getResources().getConfiguration().locale
    }
  }

  fun getAppContext(): Context {
    return olActivity.applicationContext
  }

  override fun getItemViewType(position: Int): Int {
    return 0
  }

  override fun getItemCount(): Int {
    return entries.size
  }

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
    val v = LayoutInflater.from(parent.context).inflate(R.layout.row_ol_entry, parent, false)
    return OlEntryViewHolder(v)
  }

  override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
    // Throws ClassCastException if the holder isn't an AbstractSeriesViewHolder; only an
    // OlEntryViewHolder is then filled in.
    val viewHolder = holder as AbstractSeriesViewHolder
    val entry = entries[position]

    if (viewHolder is OlEntryViewHolder) {
      try {
        val entryNum = entry.examId
        if (entryNum != null) {
          viewHolder.subtitleView.setText(entryNum)
        } else {
          viewHolder.subtitleView.setText(getAppContext().getString(R.string.exam_unknown))
        }
        viewHolder.titleView.setText(entry.note)

        val formattedDate = entry.observationDateUtc
        if (formattedDate != null) {
          try {
            // Date.getTime gives milliseconds and formatDateTime is passed seconds, so
            // 1700000000500 ms becomes 1700000000. A date that fails to parse shows the same
            // unknown text as a missing one.
            val date = DateUtils2.parseIsoDate(formattedDate)
            viewHolder.dateView.setText(DateUtils2.formatDateTime(getAppContext(), date.getTime() / 1000))
          } catch (ex: Exception) {
            viewHolder.dateView.setText(getAppContext().getString(R.string.exam_unknown))
          }
        } else {
          viewHolder.dateView.setText(getAppContext().getString(R.string.exam_unknown))
        }


        // The holder may be recycled from another entry, so its old detail rows are dropped before
        // new ones are added below.
        viewHolder.entriesLayout.removeAllViews()
      } catch (ex: Exception) {
        // The early return skips the expand button, background and detail rows for this entry.
        Logger2.error("q", "onBindViewHolder:: ERR: error message " + ex + ".message")
        return
      }


      try {
        val labResultList = entry.results
        val labResultListCount = labResultList.size
        // The expand button is shown only when the entry has at least one lab result.
        if (labResultListCount > 0) {
          viewHolder.expandLayout.setVisibility(View.VISIBLE)
        } else {
          viewHolder.expandLayout.setVisibility(View.GONE)
        }

        // The comparison is with true, so a null isGermFound gets the non-germ colors.
        if (entry.isGermFound == true) {
          if (nightMode) {
            viewHolder.container.setBackgroundColor(ContextCompat.getColor(getAppContext(), R.color.bgColorSelectedNight))
          } else {
            viewHolder.container
                .setBackgroundColor(
                    ContextCompat.getColor(
                        getAppContext(),
                        R.color.bgColorGerm
                    )
                )
          }
        } else {
          if (nightMode) {
            viewHolder.container.setBackgroundColor(ContextCompat.getColor(getAppContext(), R.color.bgColorNight))
          } else {
            viewHolder.container
                .setBackgroundColor(
                    ContextCompat.getColor(
                        getAppContext(),
                        R.color.bgColorDefault
                    )
                )
          }
        }

        var labResultInfo: LabResult

        for (currentResult in labResultList) {
          // A result that isn't a LabResult throws here; the catch below logs it, and the
          // remaining results get no rows.
          labResultInfo = currentResult as LabResult

          val inflater = olActivity.getLayoutInflater()
          // The row is inflated against entriesLayout without attaching, so it takes that parent's
          // layout params; it is then added explicitly below.
          val childContainer =
              inflater.inflate(R.layout.row_ol_entry_detail, viewHolder.entriesLayout, false)
          val detailHolder = OlEntryDetailHolder(childContainer, olActivity)
          // The adapter's filter is handed to each detail holder before its value is set.
          detailHolder.microSettings = olMicroSetting
          detailHolder.setValue(labResultInfo)

          viewHolder.entriesLayout.addView(childContainer)
        } // for (currentResult in labResultList)
      } catch (ex: Exception) {
        Logger2.error("q", "onBindViewHolder:: ERR: error message " + ex + ".message")
      }
    }
  }
}
