package app.cynelio.listeners

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import android.view.Window
import android.widget.Button
import android.widget.TextView
import core.DomainItemContainer
import com.dorsaza.app.digistatmobile.R

/**
 * Asks the user to confirm the patient of a BCMA row before its orders are shown. Confirm hands
 * the bed code to listener.onSuccess, reject to listener.onError; both close the dialog.
 */
class PatientConfirmDialog(activity: Activity, val patientOrField: DomainItemContainer) : Dialog(activity) {

    var listener: ResultCallback? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.bm_patient_confirm_dialog)
        val item = patientOrField.item
        if (item != null) {
            findViewById<TextView>(R.id.bm_patient_confirm_bed).text = item.getBedName()
            if (item.hasPatient()) {
                findViewById<TextView>(R.id.bm_patient_confirm_name).text =
                    item.patient.lastName + " " + item.patient.firstName
            }
        }
        findViewById<Button>(R.id.bm_patient_confirm_button).setOnClickListener(PatientActionListener(this, 0))
        findViewById<Button>(R.id.bm_patient_reject_button).setOnClickListener(PatientActionListener(this, 1))
    }
}
