/*
 * Shows, in a dialog, a list of labelled values for one moment of a patient's data. onCreate
 * either shows pendingItems as they are, or builds the rows from widgetConfig. In that case each
 * parameter of the widget's filter takes its value from patient when it belongs to the series
 * picked by datasetIndex, and otherwise from that parameter's own series at patient's timestamp.
 * setupRecyclerView then binds whichever list results. widgetConfig, patient, datasetIndex and
 * pendingItems must be set before the dialog is first created, because onCreate reads them only
 * once.
 */
package app.online.dialog

import com.dorsaza.app.digistatmobile.modules.online.item.OLWidgetParameter
import adapter.EventAdapter
import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.view.Window
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.collections.ViewUtils
import settings.QuareriaSettings
import app.diary.model.DataPoint
import app.diary.model.LabeledDataPoint
import app.diary.model.WidgetPatientData
import com.dorsaza.app.digistatmobile.R
import app.diary.DiaryNoteMapper
import kotlin.properties.Delegates

class ParameterListDialog(private val activity: FragmentActivity) : Dialog(activity) {
    private val tag: String = ParameterListDialog::class.java.simpleName

    var widgetConfig: WidgetPatientData? = null
    var patient: DataPoint? = null

    /**
     * Reading this before it is assigned throws IllegalStateException; onCreate reads it only when
     * pendingItems is empty and widgetConfig is not null.
     */
    var datasetIndex: Int by Delegates.notNull()
    private lateinit var recyclerView: RecyclerView
    private lateinit var adapter: EventAdapter
    private lateinit var layoutManager: LinearLayoutManager
    /**
     * When this list is not empty, onCreate shows these rows directly and skips every lookup in
     * widgetConfig.
     */
    var pendingItems: ArrayList<LabeledDataPoint> = arrayListOf()

    /**
     * Needs recyclerView, which onCreate assigns from the layout, so it may only run after
     * setContentView in onCreate. The adapter's highlighted flag is read from QuareriaSettings on
     * each call.
     */
    fun setupRecyclerView(list: ArrayList<LabeledDataPoint>) {
        adapter = EventAdapter(list)
        adapter.highlighted = QuareriaSettings.getInstance(activity.applicationContext).duhTheme
        layoutManager = LinearLayoutManager(activity)
        layoutManager.orientation = LinearLayoutManager.VERTICAL
        layoutManager.isAutoMeasureEnabled = true
        recyclerView.layoutManager = layoutManager
        ViewUtils.decorate(recyclerView)
        recyclerView.setHasFixedSize(false)
        recyclerView.adapter = adapter
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_pi_details)

        try {
            this.window?.let {
                it.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }

        // inject relevant informations into view
        recyclerView = findViewById<RecyclerView>(R.id.recyclerView)

        // imposto il click listener del bottone "chiudi"
        findViewById<View>(R.id.btn_close).setOnClickListener(ClickDispatcher(this, 2))

        // Pending rows take priority: the progress views are hidden and the widget-based build
        // below is skipped entirely.
        if (pendingItems.size > 0) {
            findViewById<View>(R.id.progress).visibility = View.GONE
            findViewById<View>(R.id.progressHint).visibility = View.GONE
            // inizializzo la lista con il dataset passato come argomento
            setupRecyclerView(pendingItems)
            return
        }

        findViewById<TextView>(R.id.listHint)?.apply {
            text = widgetConfig?.hint
        }

        val parameterValueMap = HashMap<Int, ArrayList<DataPoint>>()
        // individuazione del paramtero corrispondente al dataset indiziato
        var current: Int = -1
        widgetConfig?.let {
            var index = 0
            // The series position, not the parameterId, is matched against datasetIndex, using
            // index before it is incremented. Example: series with ids 10, 20, 30 and datasetIndex
            // 1 give current = 20. An out-of-range index leaves current at -1. A repeated
            // parameterId keeps only the last series in the map.
            for (items in it.patientDataRows.dataSeries) {
                parameterValueMap[items.parameterId] = items.dataPoints
                if (index++ == datasetIndex) {
                    current = items.parameterId
                }
            }
        }

        // popolazione dati alla lista dal widgetConfig
        val list = arrayListOf<LabeledDataPoint>()
        // Each parameter must be an OLWidgetParameter, or the cast throws ClassCastException. Rows
        // follow the order of the filter's parameters, not the order of the series.
        widgetConfig?.patientFilter?.parameters?.forEach { p ->
            p as OLWidgetParameter
            LabeledDataPoint().apply {
                parameterName = p.label
                unitName = p.unitLabel

                // se il parameterId corrisponde a quello del dataset indiziato utilizzo il dato
                // contenuto nell'item passato come argomento
                if (p.parameterId == current) {
                    patient?.let { copyFrom(it) }
                } else {
                    // in caso contratio cerco nella lista di dataPoint in base al timestamp
                    patient?.let { dataPoint ->
                        // cerco un parametro per timestamp solo se la sua serie è contenuta all'interno dell'hashmap
                        if (parameterValueMap.containsKey(p.parameterId)) {
                            // The !! holds because containsKey was checked just above. When
                            // findDataPoint returns null, nothing is copied and the row keeps only
                            // its label and unit.
                            DiaryNoteMapper.findDataPoint(dataPoint.timestamp, parameterValueMap[p.parameterId]!!).let {
                                if (it != null) {
                                    copyFrom(it)
                                }
                            }
                        }
                    }
                }

                // Only rows that end with a non-empty value and a timestamp above zero are listed.
                if (value.length > 0 && timestamp > 0L) {
                    list.add(this)
                }
            }
        }
        // inizializzo la lista con i valori forniti
        setupRecyclerView(list)
    }
}
