/*
 * Shows a dialog with a fixed date range. onCreate formats startMillis and endMillis into two
 * disabled text fields and copies any ranges passed in selectedRecords into selectionAdapter. It
 * then hands the edit, cancel and delete buttons to CalendarDialogClickListener, which receives
 * this dialog and an index that tells the buttons apart. The lateinit views exist only after
 * onCreate has run.
 */
package app.diary.dialogs

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Window
import android.widget.EditText
import androidx.appcompat.widget.AppCompatImageView
import app.archive.Logger2
import app.ui.listeners.DateRangePicker
import app.ui.util2.DateUtils2
import app.vitals.datasets.DelegatingCallback
import com.dorsaza.app.digistatmobile.R
import com.dorsaza.app.digistatmobile.modules.diary.DRActivity

class DateFilterDialog(
    @JvmField val activity: DRActivity,
    @JvmField val startMillis: Long,
    @JvmField val endMillis: Long,
    val selectedRecords: ArrayList<Pair<Long, Long>>?
) : Dialog(activity) {
    val tag = DateFilterDialog::class.java.simpleName
    @JvmField var datePicker: DelegatingCallback? = null
    @JvmField val selectionAdapter = DateRangePicker()
    
    lateinit var btnEdit: AppCompatImageView
    lateinit var btnDelete: AppCompatImageView
    lateinit var btnCancel: AppCompatImageView
    lateinit var edtFilterStart: EditText
    lateinit var edtFilterEnd: EditText
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.diary_records_calendar_dialog)
        val msg = "onCreate".format()
        Logger2.debug(tag, msg)
        try {
            window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        } catch (e: Exception) {
            e.printStackTrace()
        }
        edtFilterEnd = findViewById(R.id.dateEndInput)
        edtFilterStart = findViewById(R.id.dateStartInput)

        val startTimeStr =
            DateUtils2.formatDate(activity.applicationContext, startMillis / 1000)
        edtFilterStart.setText(startTimeStr)
        val endTimeStr = DateUtils2.formatDate(activity.applicationContext, endMillis / 1000)
        edtFilterEnd.setText(endTimeStr)
        // The fields only display the range, and disabling them stops the user from typing a
        // different one.
        edtFilterEnd.setEnabled(false)
        edtFilterStart.setEnabled(false)
        btnCancel = findViewById(R.id.cancelButton)
        btnDelete = findViewById(R.id.deleteButton)
        btnEdit = findViewById(R.id.editButton)

        // A null list leaves whatever the adapter already holds, while any list, even an empty
        // one, replaces the adapter's ranges instead of adding to them.
        if (selectedRecords != null) {
            selectionAdapter.ranges.clear()
            selectionAdapter.ranges.addAll(selectedRecords)
        }

        // The indices 0, 1 and 2 are the only way the shared listener class can tell edit, cancel
        // and delete apart.
        btnEdit.setOnClickListener(CalendarDialogClickListener(this, 0))
        btnCancel.setOnClickListener(CalendarDialogClickListener(this, 1))
        btnDelete.setOnClickListener(CalendarDialogClickListener(this, 2))
    }

}
