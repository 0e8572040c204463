/*
 * Handles clicks on the order confirmation screen, choosing the behaviour from the action code
 * fixed at construction. Code 0 opens the allergy dialog with the domain item's log text, and code
 * 1 triggers back navigation. Any other code runs user verification, which reads the username and
 * password fields and rejects empty or same-user input with a toast. Otherwise it sends the
 * credentials to the service as an XML user command.
 */
package app.cynelio.domain

import android.view.View
import app.archive.Logger2
import helpers.LogHelper
import common.ToastUtils
import app.user.UserCommandMessage
import com.dorsaza.app.digistatmobile.modules.user.UserModule

class ActionClickListener(val fragment: OrderConfirmFragment, val action: Int) :
    View.OnClickListener {
    override fun onClick(view: View?) {
        when (action) {
            0 -> fragment.bmActivity
                ?.showAllergyDialog(fragment.domainItem?.logText)

            1 -> fragment.bmActivity?.onBackPressedDispatcher?.onBackPressed()
            else -> {
                Logger2.verbose(fragment.TAG, "onCreate::viewConfirm::onClick")
                val activity = fragment.bmActivity
                if (activity != null) {
                    val userModule = activity.serviceHelper.userModule
                    val userInfo =
                        if (userModule != null && userModule.isLoggedIn()) userModule.session else null
                    // Rejects an empty username, an empty password, or a username equal to the
                    // logged-in user's id, compared ignoring case. When nobody is logged in,
                    // userInfo is null and the equals test is false.
                    if (fragment.userText.text.isNullOrEmpty() ||
                        fragment.userText.text.toString().equals(userInfo?.userId, true)
                        || fragment.pswText.text.isEmpty()
                    ) ToastUtils.showToast(fragment.context, fragment.getString(2131952157))
                    else {
                        fragment.bmActivity?.hideKeyboard()
                        val service = activity.serviceHelper?.service
                        if (service != null) {
                            val username = fragment.userText.text.toString()
                            val password = fragment.pswText.text.toString()
                            LogHelper.logJoined("doUserVerification: username=", username, "DGMService")
                            // The `!!` throws if the service has no module registry. A null User
                            // module skips sending with no message to the user.
                            val currentUserModule = service.moduleRegistry!!.getModule("User") as UserModule?
                            if (currentUserModule != null) {
                                // Repeats the same-user check against the module taken from the
                                // service registry, this time comparing case-sensitively.
                                if (currentUserModule.isLoggedIn() && currentUserModule.session?.userId == username) {
                                    Logger2.info(
                                        "DGMService",
                                        "doUserVerification: same user: strUsername=$username"
                                    )
                                    ToastUtils.showToast(service, service.getString(2131952333))
                                    return
                                }
                                // The message is serialized to XML and sent without waiting, so
                                // onClick returns at once and gets no result here.
                                val message = UserCommandMessage(1)
                                message.username = username
                                message.password = password
                                service.sendMessageAsync(message.toXml())
                            }
                        }
                    }
                }
            }
        }
    }
}
