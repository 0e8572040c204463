/*
 * Builds a transparent, title-less dialog for an order whose barcode was not found, showing a
 * fixed not-found message and the order's reference as the drug name. Construction fixes both
 * texts and the owner activity. onCreate inflates the layout, looks up its views, wires the close
 * button to an OrderActionListener with code 0 and attaches the scan button through ToastUtils
 * with an EventDispatcher. The listeners read presenter only when clicked, so it must be set
 * before then for any order action to reach it.
 */
package app.cynelio.listeners

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.view.Window
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import app.archive.Logger2
import app.cynelio.domain.EventDispatcher
import app.model.display.Order
import app.util.ToastUtils
import app.vitals.row.CallbackHandler
import com.dorsaza.app.digistatmobile.R
import com.dorsaza.app.digistatmobile.modules.bcma.BMActivity

class OrderDialog (private val activity: Activity, val order: Order):
    Dialog(activity){
    val tag: String = OrderDialog::class.java.simpleName
    private lateinit var headerView: View
    private lateinit var bodyView: View
    private lateinit var footerView: View
    private lateinit var closeIconView: View
    private lateinit var leftIcon: AppCompatImageView
    private lateinit var rightIcon: AppCompatImageView
    private lateinit var closeButton: AppCompatImageView
    /**
     * Set in onCreate from the hosting activity's permissions; executeAllowed is true only when
     * both EXEC_CONFIRM and EXEC_CHANGE are granted.
     */
    private var executeConfirm = false
    private var executeAllowed = false
    private val dialogText:String
    private val drugName: String
    var presenter: CallbackHandler? = null

    init {
        // The back key can dismiss the dialog without going through OrderActionListener.
        setCancelable(true)
        setOwnerActivity(activity)
        dialogText = activity.getString(R.string.barcode_not_found)
        drugName = order.reference
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.order_dialog_v2)
        try {
            val window = window
            window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }

        headerView = findViewById(R.id.header_container)
        bodyView = findViewById(R.id.body_container)
        footerView = findViewById(R.id.footer_container)
        closeIconView = findViewById(R.id.closeIconLayout)
        leftIcon = findViewById(R.id.left_icon)
        rightIcon = findViewById(R.id.right_icon)
        val bodyIcon = findViewById<AppCompatImageView>(R.id.center_icon)
        closeButton = findViewById(R.id.close_button)

        closeButton.setOnClickListener(OrderActionListener(this, 0))
        Logger2.verbose(tag, java.lang.String.format("onCreate: order: %s", order))

        (activity as BMActivity).let {
            executeConfirm = it.hasPermission("EXEC_CONFIRM")
            executeAllowed = (executeConfirm && it.hasPermission("EXEC_CHANGE"))
            if (executeConfirm) {
                it.hasPermission("EXEC_DELETE")
            }
        }

        ToastUtils.attach(null, EventDispatcher(6,this), findViewById(R.id.scan_button))
        findViewById<TextView>(R.id.dialog_text)?.let { it.text = dialogText}
        findViewById<TextView>(R.id.alert_drug_name)?.let { it.text = drugName}
    }
}
