/*
 * Shows a dialog that lists a patient's diary categories as coloured entries. In onCreate it first
 * builds the items from the patient's configuration, then attaches them to a vertical list with
 * dividers. Each configured category becomes a ColorTag and the list is sorted with KindComparator
 * before it reaches the SwatchAdapter. Row callbacks go to a DispatchListener and the close button
 * goes to a ClickDispatcher. patientInfo must be assigned before the dialog is shown, because
 * loadData reads it during onCreate and an unset lateinit throws.
 */
package app.diary.dialogs

import com.dorsaza.app.digistatmobile.R
import app.adapter.SwatchAdapter
import app.access.BarcodeCallbackHandler
import app.archive.Logger2
import app.chart.DispatchListener
import app.collections.KindComparator
import app.collections.ViewUtils
import app.diary.model2.ColorTag
import app.online.dialog.ClickDispatcher
import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Window
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dorsaza.app.digistatmobile.modules.diary.DRActivity
import com.dorsaza.app.digistatmobile.modules.diary.webservices.dto.DiaryCategoryDTO
import com.dorsaza.app.digistatmobile.modules.diary.webservices.dto.DiaryConfigDTO
import core.DomainItemContainer

class DiaryCategoryDialog(
    private val activity: DRActivity
) : Dialog(activity) {

    private val tag: String = this.javaClass.simpleName
    private lateinit var categoryRecyclerView: RecyclerView
    private lateinit var categoryAdapter: SwatchAdapter
    private lateinit var layoutManager: LinearLayoutManager

    /**
     * This is public and lateinit, but nothing in this class reads it.
     */
    lateinit var categoryCallback: BarcodeCallbackHandler
    lateinit var patientInfo: DomainItemContainer

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_category)
        Logger2.debug(tag, "onCreate")

        try {
            window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // The data is built before any view is bound, because it depends only on the activity and
        // patientInfo.
        val items = loadData()

        categoryRecyclerView = findViewById(R.id.category_recycler_view)
        categoryAdapter = SwatchAdapter(items)
        categoryAdapter.callback = DispatchListener(22, this)
        layoutManager = LinearLayoutManager(activity)
        layoutManager.orientation = RecyclerView.VERTICAL
        categoryRecyclerView.layoutManager = layoutManager

        ViewUtils.setupRecyclerView(categoryRecyclerView)
        categoryRecyclerView.setHasFixedSize(false)
        categoryRecyclerView.adapter = categoryAdapter
        val dividerItemDecoration = DividerItemDecoration(
            categoryRecyclerView.context,
            layoutManager.orientation
        )
        val divider = ResourcesCompat.getDrawable(context.resources, R.drawable.simple_divider, null)!!
        dividerItemDecoration.setDrawable(divider)
        categoryRecyclerView.addItemDecoration(dividerItemDecoration)

        findViewById<AppCompatImageView>(R.id.button_close_picker).setOnClickListener(
            ClickDispatcher(this, 3)
        )
    }

    private fun loadData(): ArrayList<ColorTag> {
        val finalList = ArrayList<ColorTag>()

        val unsortedList = ArrayList<ColorTag>()
        val drModule = activity.drModule
        // A null drModule gives a null config here, and so does a missing configuration.
        val config: DiaryConfigDTO? = drModule?.getPatientConfig(patientInfo.patientId)

        // With no config the list stays empty, and the dialog still opens with no rows.
        if (config == null) {
            Logger2.warn(tag, "loadData: WARN! missing configuration")
        } else {

            // The !! throws if a config exists but its Categories is null.
            val categories = config.Categories!!
            Logger2.verbose(tag, String.format("loadData: found %d items", categories.size))
            for (c: DiaryCategoryDTO in categories) {
                val item = ColorTag()
                // The ID must not be null or this throws, while Name and Color are copied as they
                // are.
                item.id = c.ID!!
                item.name = c.Name
                item.color = c.Color
                // A missing Index gives order 0; for example, Index 3 becomes order 3.
                item.order = c.Index?.toInt() ?: 0
                unsortedList.add(item)
            }
        }

        // sortedWith returns a new list, which is copied into the ArrayList the adapter expects.
        finalList.addAll(unsortedList.sortedWith(KindComparator(26)))
        return finalList
    }

}
