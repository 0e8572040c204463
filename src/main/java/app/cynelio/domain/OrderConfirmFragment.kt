/*
 * Provides the confirmation screen where a second user enters credentials to confirm an order. It
 * shows the order's reference and description, and ActionClickListener sends the verification
 * request. onCollected receives the verified user and permissions. When the BCMA permission list
 * contains EXEC_CONFIRM, it stores the user's display name on the confirmation and starts the
 * action fragment; otherwise it posts a message runnable. order, confirmation and domainItem must
 * be set before verification returns, since they are dereferenced with `!!`.
 */
package app.cynelio.domain

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.cynelio.actions.NoteCollection
import app.cynelio.listeners.ImageHolder
import app.error.ServerError
import app.archive.Logger2
import helpers.LogHelper
import app.model.display.Order
import app.model7.TextHolder
import Y3.UserInfo
import java.util.HashMap

class OrderConfirmFragment : BaseBmFragment() {
   var order: Order? = null
    var confirmation: NoteCollection? = null
    lateinit var userText: TextView
    lateinit var pswText: TextView
    val TAG: String = OrderConfirmFragment::class.java.simpleName

    /**
     * Only a failed authorization reacts, by showing the confirm dialog.
     */
    override fun onAuthResult2(result: Boolean) {
        if (!result) bmActivity?.showConfirmDialog()
    }

    override fun refreshOrders2() {
        Logger2.verbose(TAG, "onServiceBound")
        refreshOrders()
    }

    override fun onCollected(user: UserInfo?, permissionObject: HashMap<*, *>?, metadata: ServerError?) {
        Logger2.verbose(TAG, String.format("onUserVerified: permissions=%s", permissionObject))
        if (permissionObject != null) {
            try {
                val bcmaPermissions =
                    permissionObject["BCMA"] as ArrayList<TextHolder>?
                if (bcmaPermissions != null) {
                    // Any entry whose value equals EXEC_CONFIRM grants confirmation.
                    if (!bcmaPermissions.isEmpty() && bcmaPermissions.any { it.value == "EXEC_CONFIRM" }) {
                        confirmation!!.text = user?.displayName ?: ""
                        // A null result falls through to the final message below
                        val result: Any? = if (confirmation!!.text.length > 0) {
                            bmActivity?.startActionFragment(domainItem!!, order!!, confirmation!!)
                        } else {
                            bmActivity?.let { it.runOnUiThread(MessageRunnable(it, 1)) }
                        }
                        // With an activity present, the empty-name branch yields Unit, so the
                        // method returns. When bmActivity is null, both branches yield null and
                        // execution reaches the final message, whose let then does nothing.
                        if (result != null) return
                    } else {
                        bmActivity?.let { it.runOnUiThread(MessageRunnable(it, 0)) }
                        return
                    }
                }
                // Reached when the BCMA key is missing or the action branch produced null.
                bmActivity?.let { it.runOnUiThread(MessageRunnable(it, 2)) }
            } catch (e: Exception) {
                // Exceptions are logged and swallowed, including those from the !! on
                // confirmation, domainItem or order, so the user sees no message.
                LogHelper.error("onUserVerified:: ", e.message, TAG)
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        Logger2.debug(TAG, "onCreateView")
        val view = inflater.inflate(2131493100, container, false)
        val holder = ImageHolder(view)
        headerView = holder
        holder.image?.visibility = View.GONE
        val orderCtx = domainItem
        if (orderCtx != null && !orderCtx.logEntries.isEmpty()) {
            headerView?.image?.visibility = View.VISIBLE
            val header = headerView
            if (header != null) {
                val listener = ActionClickListener(this, 0)
                header.image?.setOnClickListener(listener)
            }
        }
        val currentActivity = bmActivity
        // Orders load here only when the module exists and the service is bound. Otherwise
        // refreshOrders2 loads them later.
        if (currentActivity != null && currentActivity.bmModule != null && currentActivity.serviceHelper!!.serviceBound
        ) refreshOrders()
        // Action 1 navigates back. Action 2 is any code other than 0 or 1, so it runs
        // verification.
        view.findViewById<View>(2131297050).setOnClickListener(
            ActionClickListener(
                this,
                1
            )
        )
        view.findViewById<View>(2131297060).setOnClickListener(
            ActionClickListener(
                this,
                2
            )
        )
        // The trailing `!!` throws if the layout lacks this view.
        view.findViewById<TextView>(2131296421)?.apply {
            text = order?.reference ?: ""
        }!!
        view.findViewById<TextView>(2131296419)?.apply {
            // The description comes from the order detail keyed "DESCR" and is empty when there is
            // no such entry.
            text = order?.details?.entries?.firstOrNull { it.key == "DESCR" }?.value ?: ""
        }!!
        userText = view.findViewById(2131296445)
        pswText = view.findViewById(2131296444)
        setHasOptionsMenu(true)
        return view
    }
}
