/*
 * Handles clicks on a vital row's buttons, choosing the work from the action code fixed at
 * construction: 0 shows a not-implemented toast, 1 asks the row's fragment for a default dated
 * value for the row's item, and any other code clears the row's input, text views and color bar.
 */
package app.vitals.row

import android.view.View
import androidx.core.content.ContextCompat
import util.ToastUtils
import com.dorsaza.app.digistatmobile.R

class ButtonClickListener constructor(

    private val owner: VitalRow,

    private val action: Int
) : View.OnClickListener {


    override fun onClick(v: View?) {

        when (action) {

            0 -> {
                // shows a "not implemented" notice
                val context = owner.builder?.getAppContext()
                val message = owner.builder?.getStringRes(R.string.text_not_implemented)
                ToastUtils.showToast(context, message)
            }

            1 -> {
                // Throws when the row has no item, while an item with a null id is requested with
                // an empty id.
                owner.builder?.fragment?.requestDefaultDatedValue(owner.item!!.id ?: "")
            }

            else -> {
                // clears the row's value and its views
                if (owner.elapsedView != null) {
                    owner.elapsedView!!.visibility = View.GONE
                    owner.elapsedView?.text = ""
                }

                owner.valueInput!!.setText("")
                owner.primaryText!!.text = ""
                if (owner.secondaryText != null) {
                    owner.secondaryText!!.text = ""
                }

                if (owner.colorBar != null) {

                    // Resets the bar to white, and throws if the row's fragment or its context is
                    // null.
                    owner.colorBar!!.setBackgroundColor(ContextCompat.getColor(owner.vtFragment!!.context!!, R.color.white))
                }

                // Both stored values are emptied along with the views, so the row keeps no
                // previous entry.
                owner.lastValue = ""
                owner.lastIndex = ""
            }
        }
    }


}
